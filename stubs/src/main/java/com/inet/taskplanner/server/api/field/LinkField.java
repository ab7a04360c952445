// Stand-in for the host server's class com.inet.taskplanner.server.api.field.LinkField (the real server is not part of this project).
package com.inet.taskplanner.server.api.field;

/**
 * A link in the settings.
 */
public class LinkField
{
    private final String key;

    private final String label;

    private final String url;

    private final String linkText;

    /**
     * Create the field.
     *
     * @param key the key
     * @param label the label
     * @param url the link target
     * @param linkText the link text
     */
    public LinkField( String key, String label, String url, String linkText )
    {
        this.key = key;
        this.label = label;
        this.url = url;
        this.linkText = linkText;
    }
}
