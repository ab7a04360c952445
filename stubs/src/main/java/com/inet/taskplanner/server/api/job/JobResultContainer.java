// Stand-in for the host server's class com.inet.taskplanner.server.api.job.JobResultContainer (the real server is not part of this project).
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.result.Result;

import java.util.List;
import java.util.Map;

/**
 * What a job run gives: its results and the properties for the result handling.
 */
public interface JobResultContainer
{
    /**
     * @return the results
     */
    List<? extends Result> getResults();

    /**
     * @return the properties, e.g. "backup.name"
     */
    Map<String, ?> getProperties();
}
