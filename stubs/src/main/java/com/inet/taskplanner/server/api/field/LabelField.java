// Stand-in for the host server's class com.inet.taskplanner.server.api.field.LabelField (the real server is not part of this project).
package com.inet.taskplanner.server.api.field;

/**
 * A read-only text in the settings.
 */
public class LabelField
{
    private final String key;

    private final String label;

    private final String value;

    /**
     * Create the field.
     *
     * @param key the key
     * @param label the label
     * @param value the text
     */
    public LabelField( String key, String label, String value )
    {
        this.key = key;
        this.label = label;
        this.value = value;
    }
}
