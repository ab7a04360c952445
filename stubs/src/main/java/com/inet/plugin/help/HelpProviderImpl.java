// Stand-in for the host server's class com.inet.plugin.help.HelpProviderImpl (the real server is not part of this project).
package com.inet.plugin.help;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

/**
 * A help provider whose pages are visible to users who hold all of its permissions.
 */
public class HelpProviderImpl implements HelpProvider
{
    private final String       name;

    private final int          priority;

    private final Permission[] permissions;

    /**
     * @param name the name of the help section
     * @param priority the order among the providers
     * @param permissions the permissions a user needs to see the pages
     */
    public HelpProviderImpl( String name, int priority, Permission... permissions )
    {
        this.name = name;
        this.priority = priority;
        this.permissions = permissions.clone();
    }

    /**
     * @param name the name of the help section
     * @param priority the order among the providers
     * @param flag a host option the plugin's callers do not explain; the stand-in does not use it
     * @param permissions the permissions a user needs to see the pages
     */
    public HelpProviderImpl( String name, int priority, boolean flag, Permission... permissions )
    {
        this( name, priority, permissions );
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public boolean isVisible( HelpPage page )
    {
        for( Permission permission : permissions )
        {
            if( !SystemPermissionChecker.checkAccess( permission ) )
            {
                return false;
            }
        }
        return true;
    }
}
