// Part of the stand-in host server (the real server is not part of this project); no host class of this name exists.
package com.inet.standin;

import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The help providers that plugins add in registerHelp. A provider is active while every plugin it requires is loaded.
 */
public class HelpRegistry implements HelpProviderContainer
{
    private final List<HelpProvider> providers = new ArrayList<>();

    private final List<List<String>> requirements = new ArrayList<>();

    @Override
    public synchronized void add( HelpProvider provider, String... requiredPlugins )
    {
        providers.add( provider );
        requirements.add( Arrays.asList( requiredPlugins ) );
    }

    /**
     * @return the active providers in the order they were added
     */
    public synchronized List<HelpProvider> getProviders()
    {
        List<HelpProvider> active = new ArrayList<>();
        for( int i = 0; i < providers.size(); i++ )
        {
            boolean loaded = true;
            for( String pluginId : requirements.get( i ) )
            {
                loaded &= ServerPluginManager.getInstance().isPluginLoaded( pluginId );
            }
            if( loaded )
            {
                active.add( providers.get( i ) );
            }
        }
        return active;
    }
}
