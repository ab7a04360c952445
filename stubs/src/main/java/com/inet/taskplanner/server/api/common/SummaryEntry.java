// Stand-in for the host server's class com.inet.taskplanner.server.api.common.SummaryEntry (the real server is not part of this project).
package com.inet.taskplanner.server.api.common;

/**
 * One line of a job summary.
 */
public class SummaryEntry
{
    private final String label;

    private final String value;

    /**
     * Create the entry.
     *
     * @param label the label
     * @param value the value
     */
    public SummaryEntry( String label, String value )
    {
        this.label = label;
        this.value = value;
    }
}
