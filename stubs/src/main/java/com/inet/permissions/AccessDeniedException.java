// Stand-in for the host server's class com.inet.permissions.AccessDeniedException (the real server is not part of this project).
package com.inet.permissions;

/**
 * Thrown when the current user lacks a permission or is not logged in.
 */
public class AccessDeniedException extends SecurityException
{
    /**
     * Access denied without a particular permission, e.g. no user is logged in.
     */
    public AccessDeniedException()
    {
        super( "Access denied" );
    }

    /**
     * @param permission the missing permission
     */
    public AccessDeniedException( Permission permission )
    {
        super( "Access denied: missing permission " + permission.getName() );
    }
}
