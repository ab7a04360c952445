// Stand-in for the host server's class com.inet.taskplanner.server.api.job.ConditionInfo (the real server is not part of this project).
package com.inet.taskplanner.server.api.job;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of the condition of a job type.
 */
public class ConditionInfo
{
    private final List<?> fields;

    /**
     * Create the condition description.
     *
     * @param fields the fields
     */
    public ConditionInfo( List<?> fields )
    {
        this.fields = new ArrayList<>( fields );
    }
}
