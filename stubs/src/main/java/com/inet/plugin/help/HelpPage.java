// Stand-in for the host server's class com.inet.plugin.help.HelpPage (the real server is not part of this project).
package com.inet.plugin.help;

/**
 * A page of the help, with its parent page.
 */
public class HelpPage
{
    private final String   key;

    private final HelpPage parent;

    /**
     * @param key the key of the page
     * @param parent the parent page or null
     */
    public HelpPage( String key, HelpPage parent )
    {
        this.key = key;
        this.parent = parent;
    }

    /**
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the parent page or null
     */
    public HelpPage getParentPage()
    {
        return parent;
    }
}
