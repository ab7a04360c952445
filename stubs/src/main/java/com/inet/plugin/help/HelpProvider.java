// Stand-in for the host server's class com.inet.plugin.help.HelpProvider (the real server is not part of this project).
package com.inet.plugin.help;

/**
 * Provides help pages under a name.
 */
public interface HelpProvider
{
    /**
     * @return the name of the help section
     */
    String getName();

    /**
     * @param page a help page
     * @return true if the current user may see it
     */
    boolean isVisible( HelpPage page );
}
