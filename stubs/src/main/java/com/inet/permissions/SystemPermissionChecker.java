// Stand-in for the host server's class com.inet.permissions.SystemPermissionChecker (the real server is not part of this project).
package com.inet.permissions;

/**
 * Checks the permissions of the current user. In the stand-in every request runs as the local administrator, who
 * holds every permission except those named in the system property "standin.deny" (comma separated).
 */
public class SystemPermissionChecker
{
    /**
     * @param permission the permission
     * @return true if the current user holds it
     */
    public static boolean checkAccess( Permission permission )
    {
        String denied = System.getProperty( "standin.deny", "" );
        for( String name : denied.split( "," ) )
        {
            if( name.trim().equals( permission.getName() ) )
            {
                return false;
            }
        }
        return true;
    }
}
