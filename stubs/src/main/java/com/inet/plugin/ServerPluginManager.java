// Stand-in for the host server's class com.inet.plugin.ServerPluginManager (the real server is not part of this project).
package com.inet.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.config.ConfigurationManager;
import com.inet.plugin.fs.ResourceFile;

/**
 * The registry of the plugins' extensions, by type. The stand-in's loaded plugins are fixed: the core plugin "core",
 * "remotegui", "webapi.core", "taskplanner", "theme", "help" and "maintenance". {@link ApplicationDescription} is
 * registered from the start.
 */
public class ServerPluginManager
{
    /** True: the servlet API is present. */
    public static final boolean                        IS_SERVLET_API = true;

    private static final String                        CORE_PLUGIN_ID = "core";

    private static final String[]                      LOADED_PLUGINS = { CORE_PLUGIN_ID, "remotegui", "webapi.core", "taskplanner", "theme", "help", "maintenance" };

    private static ServerPluginManager                 instance;

    private final Map<Class<?>, List<Object>>          extensions     = new HashMap<>();

    private final Map<String, ServerPluginDescription> plugins        = new LinkedHashMap<>();

    /**
     * Creates a manager; it becomes the one that {@link #getInstance()} returns.
     */
    public ServerPluginManager()
    {
        ApplicationDescription application = ApplicationDescription.get();
        register( ApplicationDescription.class, application );
        for( String id : LOADED_PLUGINS )
        {
            plugins.put( id, new ServerPluginDescription( id, application.getVersion().toString(), Map.of(), null ) );
        }
        synchronized( ServerPluginManager.class )
        {
            instance = this;
        }
    }

    /**
     * @return the last created manager; one is created if there is none yet
     */
    public static synchronized ServerPluginManager getInstance()
    {
        if( instance == null )
        {
            new ServerPluginManager();
        }
        return instance;
    }

    /**
     * Registers an extension.
     * @param type the type to register under
     * @param extension the extension
     * @param <T> the type
     */
    public synchronized <T> void register( Class<T> type, T extension )
    {
        extensions.computeIfAbsent( type, t -> new ArrayList<>() ).add( extension );
    }

    /**
     * @param type the type
     * @param <T> the type
     * @return a new mutable list of the extensions registered under the type, in registration order
     */
    public synchronized <T> List<T> get( Class<T> type )
    {
        List<T> result = new ArrayList<>();
        for( Object extension : extensions.getOrDefault( type, List.of() ) )
        {
            result.add( type.cast( extension ) );
        }
        return result;
    }

    /**
     * @param type the type
     * @param <T> the type
     * @return the one extension registered under the type
     * @throws IllegalStateException if there is none or more than one
     */
    public <T> T getSingleInstance( Class<T> type )
    {
        return single( type, get( type ), "" );
    }

    /**
     * Finds the extension whose {@code getExtensionName()} returns the name.
     * @param type the type
     * @param name the extension name; null matches none (a client sends null for "no filter")
     * @param flag a host option the plugin's callers do not explain; the stand-in does not use it
     * @param <T> the type
     * @return the one matching extension
     * @throws IllegalStateException if there is none or more than one
     */
    public <T> T getSingleInstanceByName( Class<T> type, String name, boolean flag )
    {
        List<T> matches = new ArrayList<>();
        for( T extension : get( type ) )
        {
            if( name != null && name.equals( extensionName( extension ) ) )
            {
                matches.add( extension );
            }
        }
        return single( type, matches, " named " + name );
    }

    private static <T> T single( Class<T> type, List<T> found, String what )
    {
        if( found.size() != 1 )
        {
            throw new IllegalStateException( (found.isEmpty() ? "No " : "More than one ") + type.getName() + what + " registered" );
        }
        return found.get( 0 );
    }

    /**
     * @return the result of the extension's public method getExtensionName(), or null if it has none
     */
    private static String extensionName( Object extension )
    {
        try
        {
            Method method = extension.getClass().getMethod( "getExtensionName" );
            method.setAccessible( true );
            Object result = method.invoke( extension );
            return result == null ? null : result.toString();
        }
        catch( ReflectiveOperationException | RuntimeException e )
        {
            return null;
        }
    }

    /**
     * @param id a plugin id
     * @return true if the plugin is loaded
     */
    public synchronized boolean isPluginLoaded( String id )
    {
        return plugins.containsKey( id );
    }

    /**
     * @param id a plugin id
     * @return the description of the loaded plugin, or null if it is not loaded
     */
    public synchronized ServerPluginDescription getPluginDescription( String id )
    {
        return plugins.get( id );
    }

    /**
     * @return the application's plugin folder {@code <datadir>/plugins}
     */
    public ResourceFile getPluginDir()
    {
        return new ResourceFile( ConfigurationManager.getDataDir().resolve( "plugins" ).toFile() );
    }

    /**
     * @return the id of the core plugin
     */
    public String getCorePluginId()
    {
        return CORE_PLUGIN_ID;
    }
}
