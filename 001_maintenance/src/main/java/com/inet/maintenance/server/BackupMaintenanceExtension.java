/*
 * Adds the backup and restore page to the maintenance window by supplying its id, localized title,
 * HTML page path and help key.
 */
package com.inet.maintenance.server;

import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceExtension;

/**
 * Shows the server backup/restore page in the maintenance window.
 *
 */
public class BackupMaintenanceExtension implements MaintenanceExtension
{

    @Override
    public String getId()
    {
        return "backup";
    }

    @Override
    public String getName()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "extension.backup.title" );
    }


    @Override
    public String getHtmlPage()
    {
        return "backup/backup.html";
    }


    @Override
    public String getHelpKey()
    {
        // The help key differs from the page id, which is "backup".
        return "backuprestore";
    }
}
