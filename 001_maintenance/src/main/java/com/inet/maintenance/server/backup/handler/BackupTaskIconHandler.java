/*
 * Streams the icon of one registered backup task to the client. The request's key parameter is
 * compared with the key of each BackupTask plugin, and the first task whose key matches has its
 * icon URL served as static content, after which the loop stops.
 */
package com.inet.maintenance.server.backup.handler;

import com.inet.maintenance.api.backup.BackupTask;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Objects;

/**
 * Handler for the icons of the backup tasks.
 */
public class BackupTaskIconHandler extends ServiceMethod<Void, Void>
{

    @Override
    public short getMethodType()
    {
        return 2;
    }

    @Override
    public String getMethodName()
    {
        return "getBackupTaskIcon";
    }

    @Override
    public Void invoke( HttpServletRequest req, HttpServletResponse response, Void v ) throws IOException
    {
        String key = req.getParameter( "key" );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        for( BackupTask task : spm.get( BackupTask.class ) )
        {
            // Tasks without a key are skipped, so a request with no key parameter never selects
            // one and gets an empty response.
            if( task.getKey() != null && Objects.equals( task.getKey(), key ) )
            {
                AngularContentService.serveStaticContent( req, response, task.getIconURL(), "", true );
                return null;
            }
        }
        // Do not send any additional information.
        return null;
    }
}
