/*
 * Serves the icon of the backup task whose key equals the request's "key" parameter. It scans the
 * BackupTask extensions registered with the server plugin manager and streams the first match's
 * icon URL as static content. Without a match, nothing is written and null is returned.
 */
package com.inet.maintenance.server.backup.handler;

import com.inet.maintenance.api.backup.BackupTask;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler for delivering the task icon
 */
public class GetBackupTaskIconHandler extends ServiceMethod<Void, Void> {

    /**
     * Get the method type.
     *
     * @return the method type
     */
    public short getMethodType() {
        return 2;
    }

    /**
     * Get the method name.
     *
     * @return the method name
     */
    public String getMethodName() {
        return "getBackupTaskIcon";
    }

    public Void serve( HttpServletRequest request, HttpServletResponse response, Void none ) throws IOException
    {
        // A missing parameter gives null, which matches no task because tasks with a null key are
        // skipped.
        String key = request.getParameter("key");

        List<BackupTask> backupTasks = ServerPluginManager.getInstance().get( BackupTask.class );

        if( backupTasks != null )
        {
            for( BackupTask task : backupTasks )
            {
                if( task.getKey() != null && Objects.equals( task.getKey(), key ) )
                {
                    AngularContentService.serveStaticContent( request,  response, task.getIconURL(), "", true );

                    // Stops at the first match, so a later task with a duplicate key is never
                    // served.
                    return null;
                }
            }
        }
        // Reached when no task matches or none are registered.
        return null;
    }

    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void data ) throws IOException
    {
        // Delegates unchanged, so both entry points behave identically.
        return serve( request, response, data );
    }
}
