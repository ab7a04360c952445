package com.inet.maintenance.server.handler;

import com.inet.maintenance.api.backup.BackupTask;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Serve icon for given icon Key. See {@link BackupTask#getIconURL()}. Need the
 * Parameter "key" in the request
 */
public class ServeBackupTaskIcon extends ServiceMethod<Void, Void>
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

    /**
     * Serves task icons.
     * 
     * @param request
     *            the current request
     * @param response
     *            the response
     * @param data
     *            the user data
     * @return null
     * @throws IOException
     *             the exception
     */
    public Void serveTaskIcon( HttpServletRequest request, HttpServletResponse response, Void data ) throws IOException
    {

        String key = request.getParameter( "key" );
        List<BackupTask> plugins = ServerPluginManager.getInstance().get( BackupTask.class );
        if( plugins != null )
        {
            for( BackupTask task : plugins )
            {
                // A missing "key" parameter matches no task, and an unknown key leaves the
                // response empty with no error.
                if( task.getKey().equals( key ) )
                {
                    // Only the first matching task serves its icon.
                    AngularContentService.serveStaticContent( request, response, task.getIconURL(), "", true );
                    break;
                }
            }
        }
        return null;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void data ) throws IOException
    {
        return serveTaskIcon( request, response, data );
    }

}
