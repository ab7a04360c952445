// Stand-in for the host server's class com.inet.taskplanner.server.api.job.JobSummaryInfo (the real server is not part of this project).
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.common.SummaryEntry;

import java.util.List;

/**
 * The summary of a job's settings and condition.
 */
public class JobSummaryInfo
{
    private final List<SummaryEntry> fields;

    private final List<SummaryEntry> condition;

    /**
     * Create the summary.
     *
     * @param fields the entries of the settings
     * @param condition the entries of the condition, or null
     */
    public JobSummaryInfo( List<SummaryEntry> fields, List<SummaryEntry> condition )
    {
        this.fields = fields;
        this.condition = condition;
    }
}
