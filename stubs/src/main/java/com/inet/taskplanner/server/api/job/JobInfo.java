// Stand-in for the host server's class com.inet.taskplanner.server.api.job.JobInfo (the real server is not part of this project).
package com.inet.taskplanner.server.api.job;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The description of a job type: names, icon, help key, condition and settings fields, and the names of the
 * properties its results carry.
 */
public class JobInfo
{
    private final String       extensionName;

    private final String       name;

    private final String       description;

    private final URL          image;

    private final String       helpKey;

    private final ConditionInfo condition;

    private final List<?>      settingsFields;

    private final List<String> resultParameters;

    /**
     * Create the description.
     *
     * @param extensionName the job type
     * @param name the display name
     * @param description the description
     * @param image the icon, or null
     * @param helpKey the key of the help page
     * @param condition the condition fields
     * @param settingsFields the settings fields
     * @param resultParameters the names of the result properties
     */
    public JobInfo( String extensionName, String name, String description, URL image, String helpKey, ConditionInfo condition, List<?> settingsFields,
                    List<String> resultParameters )
    {
        this.extensionName = extensionName;
        this.name = name;
        this.description = description;
        this.image = image;
        this.helpKey = helpKey;
        this.condition = condition;
        this.settingsFields = new ArrayList<>( settingsFields );
        this.resultParameters = new ArrayList<>( resultParameters );
    }
}
