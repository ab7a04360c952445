/*
 * Adds the user cleanup page to the maintenance window by supplying its id, localized title, HTML
 * page path and help key.
 */
package com.inet.maintenance.server;

import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceExtension;

/**
 * Shows the server user cleanup page in the maintenance window.
 * 
 */
public class UserCleanupMaintenanceExtension implements MaintenanceExtension
{

    @Override
    public String getId( )
    {
        return "usercleanup";
    }


    @Override
    public String getName( )
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "extension.usercleanup.title" );
    }


    @Override
    public String getHtmlPage( )
    {
        return "usercleanup/usercleanup.html";
    }


    @Override
    public String getHelpKey( )
    {
        // Here the help key is the same value as the id.
        return "usercleanup";
    }
}
