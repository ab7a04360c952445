// Stand-in for the host server's class com.inet.plugin.HelpProviderContainer (the real server is not part of this project).
package com.inet.plugin;

import com.inet.plugin.help.HelpProvider;

/**
 * Receives the help providers of the plugins.
 */
public interface HelpProviderContainer
{
    /**
     * @param provider the provider
     * @param requiredPlugins plugin ids that must be loaded for the provider to count
     */
    void add( HelpProvider provider, String... requiredPlugins );
}
