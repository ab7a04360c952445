/*
 * Moves the programdata directory under a new parent folder chosen by the client. Every registered
 * shutdown trigger is called first. The copy action then hands the move to the background program
 * data copier and returns at once. The new action only rewrites the configured paths inside
 * maintenance mode and then asks for a server restart. A second request is refused while the
 * copier is still running.
 */
package com.inet.maintenance.server.handler;

import com.inet.config.structure.ConfigStructure;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.ServerShutdownTrigger;
import com.inet.maintenance.server.data.ChangeProgramdataPathRequestData;
import com.inet.maintenance.server.data.ValidatePathResponseData;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Changes the path of the programdata directory.
 */
public class ChangeProgramdataPath extends ServiceMethod<ChangeProgramdataPathRequestData, Void>
{

    /**
     * Different actions which can be sent to the server.
     */
    public enum ChangeAction
    {
        /**
         * Copy existing programdata to new position.
         */
        COPY,
        /**
         * Only change path to programdata.
         */
        NEW
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public String getMethodName()
    {
        return "maintenance_changepath";
    }

    /**
     * Changes the path to the programdata.
     * 
     * @param request
     *            the current request
     * @param response
     *            the response
     * @param data
     *            the user data
     * @return always null
     * @throws IOException
     *             the exception
     */
    public Void changePath( HttpServletRequest request, HttpServletResponse response, ChangeProgramdataPathRequestData data ) throws IOException
    {
        // Refused before any shutdown trigger fires, so a running copy is not disturbed by a
        // second request.
        if( ProgramDataCopier.getInstance().isRunning() )
        {
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "programdata.alreadyRunning" ) );
        }
        List<ServerShutdownTrigger> listeners = ServerPluginManager.getInstance().get( ServerShutdownTrigger.class );
        if( listeners != null )
        {
            for( ServerShutdownTrigger serverShutdownTrigger : listeners )
            {
                serverShutdownTrigger.shutdownServer();
            }
        }

        // The cast assumes the recovery-enabled persistence is file based, because its folder is
        // needed to derive the target path.
        FilePersistence fp = (FilePersistence)Persistence.getRecoveryEnabledInstance();
        Path currentPath = fp.getPersistenceFolder();
        // The target keeps the current folder's name under the requested parent: current /data/app
        // with request path /mnt/new gives /mnt/new/app.
        Path newPath = Paths.get( data.getPath() ).resolve( currentPath.getFileName() );

        if( data.getAction() == ChangeProgramdataPathHandler.ChangeAction.NEW )
        {
            try
            {
                // Maintenance mode brackets the copier reset and the config rewrite, and the
                // finally block always ends it, even when directory creation fails.
                MaintenanceMode.start();
                ProgramDataCopier.getInstance().reset();

                // Only a path whose status is unknown gets its directory created here; for any
                // other status the directory is not created.
                if( data.getType() == ValidatePathResponseData.PathStatus.UNKNOWN )
                {
                    try
                    {
                        Files.createDirectories( newPath );
                    }
                    catch( Throwable e )
                    {
                        throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "programdata.createDir.error", newPath ) );
                    }
                }

                ProgramDataCopier.rewriteConfigPaths( currentPath, newPath );
            }
            finally
            {
                MaintenanceMode.finish();
            }
        }
        else if( data.getAction() == ChangeProgramdataPathHandler.ChangeAction.COPY )
        {
            // The copier receives the raw requested path and status, and returning here skips the
            // restart below.
            ProgramDataCopier.getInstance().start( data.getType(), data.getPath() );
            return null;
        }

        try
        {
            // Integer.valueOf throws NumberFormatException when the property is missing or not a
            // number, so a restart is only requested when a numeric restart exit code is set. Any
            // failure is swallowed and the request still returns null.
            Integer.valueOf( System.getProperty( "restart.exitcode" ) );
            ConfigStructure.restartServer();
            return null;
        }
        catch( Throwable t )
        {
            return null;
        }
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, ChangeProgramdataPathRequestData data ) throws IOException
    {
        return changePath( request, response, data );
    }

}
