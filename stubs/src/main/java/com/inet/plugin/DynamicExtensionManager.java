// Stand-in for the host server's class com.inet.plugin.DynamicExtensionManager (the real server is not part of this project).
package com.inet.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A registry of extensions that may be added at any time, by type.
 */
public class DynamicExtensionManager
{
    private static final DynamicExtensionManager INSTANCE   = new DynamicExtensionManager();

    private final Map<Class<?>, List<Object>>    extensions = new HashMap<>();

    /**
     * @return the manager
     */
    public static DynamicExtensionManager getInstance()
    {
        return INSTANCE;
    }

    /**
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
}
