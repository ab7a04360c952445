/*
 * Adds the program data page to the maintenance window by supplying its id, localized title, HTML
 * page path and help key.
 */
package com.inet.maintenance.server;

import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceExtension;

/**
 * Shows the program data page in the maintenance window.
 *
 */
public class ProgramDataMaintenanceExtension implements MaintenanceExtension
{

    @Override
    public String getId()
    {
        return "programdata";
    }


    @Override
    public String getName()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "extension.programdata.title" );
    }


    @Override
    public String getHtmlPage()
    {
        // The page path uses the id as both folder and file name, the same pattern as the other
        // maintenance pages here.
        return "programdata/programdata.html";
    }


    @Override
    public String getHelpKey()
    {
        return "programmdata";
    }
}
