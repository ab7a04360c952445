// Stand-in for the host server's class com.inet.taskplanner.server.api.job.JobDefinition (the real server is not part of this project).
package com.inet.taskplanner.server.api.job;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of one job: the job type, its properties and its condition.
 */
public class JobDefinition
{
    private final String              extensionName;

    private final Map<String, String> properties;

    private final ConditionDefinition condition;

    /**
     * Create a job definition.
     *
     * @param extensionName the job type
     * @param properties the settings
     * @param condition the condition, or null
     */
    public JobDefinition( String extensionName, Map<String, String> properties, ConditionDefinition condition )
    {
        this.extensionName = extensionName;
        this.properties = new HashMap<>( properties );
        this.condition = condition;
    }

    /**
     * @param key the key
     * @return the setting, or null
     */
    public String getProperty( String key )
    {
        return properties.get( key );
    }

    /**
     * @return the condition, or null
     */
    public ConditionDefinition getCondition()
    {
        return condition;
    }
}
