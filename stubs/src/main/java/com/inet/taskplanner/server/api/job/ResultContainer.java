// Stand-in for the host server's class com.inet.taskplanner.server.api.job.ResultContainer (the real server is not part of this project).
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.result.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The plain JobResultContainer.
 */
public class ResultContainer implements JobResultContainer
{
    private final List<Result>        results;

    private final Map<String, Object> properties;

    /**
     * Create the container.
     *
     * @param results the results
     * @param properties the properties
     */
    public ResultContainer( List<? extends Result> results, Map<String, ?> properties )
    {
        this.results = new ArrayList<>( results );
        this.properties = new HashMap<>( properties );
    }

    @Override
    public List<Result> getResults()
    {
        return results;
    }

    @Override
    public Map<String, Object> getProperties()
    {
        return properties;
    }
}
