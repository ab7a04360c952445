// Stand-in for the host server's class com.inet.usersandgroups.api.user.UserAccountScope (the real server is not part of this project).
package com.inet.usersandgroups.api.user;

/**
 * A scope in which user account operations run. The stand-in runs everything as the local administrator, so the scope
 * changes nothing.
 */
public class UserAccountScope implements AutoCloseable
{
    /**
     * Creates a privileged scope.
     */
    private UserAccountScope()
    {
    }

    /**
     * Opens a scope with all rights.
     * @return the scope; close it when done
     */
    public static UserAccountScope createPrivileged()
    {
        return new UserAccountScope();
    }

    /**
     * Ends the scope.
     */
    @Override
    public void close()
    {
        // nothing to restore
    }
}
