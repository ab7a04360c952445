/*
 * Registers the login modification maintenance page. It supplies the page id, a localized name,
 * the path of its HTML page and its help key.
 */
package com.inet.maintenance.server.loginmodification;

import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceExtension;

/**
 * Describe this maintenance page.
 *
 */
public class LoginModificationExtension implements MaintenanceExtension
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId()
    {
        // Same "loginmodification" prefix as the task and message keys of this package.
        return "loginmodification";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "loginmodification.title" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHtmlPage()
    {
        return "weblib/loginmodification/loginmodification.html";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpKey()
    {
        return "maintenance.loginmodification";
    }
}
