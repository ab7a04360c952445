// Stand-in for the host server's class com.inet.taskplanner.server.api.job.ConditionDefinition (the real server is not part of this project).
package com.inet.taskplanner.server.api.job;

import java.util.HashMap;
import java.util.Map;

/**
 * The condition settings of a job.
 */
public class ConditionDefinition
{
    private final Map<String, String> properties;

    /**
     * Create a condition.
     *
     * @param properties the settings
     */
    public ConditionDefinition( Map<String, String> properties )
    {
        this.properties = new HashMap<>( properties );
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
     * @return the settings
     */
    public Map<String, String> getProperties()
    {
        return properties;
    }
}
