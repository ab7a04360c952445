// Stand-in for the host server's class com.inet.permissions.Permission (the real server is not part of this project).
package com.inet.permissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named permission; there is one instance per name.
 */
public final class Permission
{
    private static final Map<String, Permission> REGISTRY      = new ConcurrentHashMap<>();

    /** The permission to change the server's configuration. */
    public static final Permission               CONFIGURATION = valueOfExistingOrCreate( "configuration" );

    private final String                         name;

    private Permission( String name )
    {
        this.name = name;
    }

    /**
     * @param name the name
     * @return the permission of that name, created on first use
     */
    public static Permission valueOfExistingOrCreate( String name )
    {
        return REGISTRY.computeIfAbsent( name, Permission::new );
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
