// Stand-in for the host server's class com.inet.plugin.ServerPlugin (the real server is not part of this project).
package com.inet.plugin;

/**
 * A plugin of the server. The host calls {@link #registerHelp}, {@link #registerExtension} and then {@link #init}.
 */
public interface ServerPlugin
{
    /**
     * Registers the plugin's help pages; by default there are none.
     * @param container the help container
     */
    default void registerHelp( HelpProviderContainer container )
    {
        // no help
    }

    /**
     * Registers the plugin's extensions.
     * @param spm the plugin manager
     */
    void registerExtension( ServerPluginManager spm );

    /**
     * Starts the plugin after every plugin has registered its extensions.
     * @param spm the plugin manager
     */
    void init( ServerPluginManager spm );

    /**
     * Resets the plugin's state.
     */
    void reset();

    /**
     * Called when the server restarts the plugin.
     */
    void restart();
}
