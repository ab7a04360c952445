// Stand-in for the host server's class com.inet.taskplanner.server.api.result.Result (the real server is not part of this project).
package com.inet.taskplanner.server.api.result;

import java.util.List;

/**
 * A result of a job run.
 */
public interface Result
{
    /**
     * @return the kinds of content this result offers
     */
    List<ResultFlavor> getFlavors();
}
