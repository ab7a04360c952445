// Stand-in for the host server's class com.inet.theme.server.ThemeResource (the real server is not part of this project).
package com.inet.theme.server;

import java.net.URL;

/**
 * A style sheet (less) that a plugin adds to the theme of a module.
 */
public class ThemeResource
{
    private final String module;

    private final URL    url;

    /**
     * @param module the module, e.g. "remotegui"
     * @param url the style sheet
     */
    public ThemeResource( String module, URL url )
    {
        this.module = module;
        this.url = url;
    }
}
