/*
 * Validates a directory path sent by the client and stores it as the backup location in the
 * current configuration. The checks run in a fixed order, and each one raises its own client
 * message: empty, unparsable, relative, not creatable, not a directory, not writable. The
 * configuration is only updated after all of them pass. A missing directory is created along the
 * way, together with any missing parent directories.
 */
package com.inet.maintenance.server.handler;

import com.inet.config.ConfigKey;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.server.data.ChangeBackupLocationRequestData;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Change the location where backups are stored and create a new directory if
 * necessary.
 */
public class ChangeBackupLocation extends ServiceMethod<ChangeBackupLocationRequestData, Void>
{

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public String getMethodName()
    {
        return "maintenance_backup_changelocation";
    }

    /**
     * Change the location where backups are stored and create a new directory if
     * necessary.
     *
     * @param request servlet request
     * @param response servlet response
     * @param data request data containing the new path
     * @return null if it succeeded, otherwise error information
     */
    public Void changeLocation( final HttpServletRequest request, final HttpServletResponse response, final ChangeBackupLocationRequestData data )
    {
        String path = data.getPath();
        if( path == null || path.isEmpty() )
        {
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.changepath.empty" ) );
        }

        Path newPath;
        try
        {
            // Paths.get throws for strings the file system cannot represent, so any such failure
            // becomes the invalid-path message rather than a server error.
            newPath = Paths.get( path );
        }
        catch( Exception ex )
        {
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.changepath.invalid" ) );
        }

        // Relative paths are rejected so that the stored location does not depend on the server's
        // working directory.
        if( !newPath.isAbsolute() )
        {
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.changepath.absolute" ) );
        }

        if( !Files.exists( newPath ) )
        {
            try
            {
                Files.createDirectories( newPath );
            }
            catch( IOException e )
            {
                throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.changepath.notcreated" ) );
            }
        }
        // Checked again after creation, because the path must exist before the directory and write
        // checks below mean anything.
        if( !Files.exists( newPath ) )
        {
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.changepath.notcreated" ) );
        }
        // An existing regular file at the path passes both existence checks and is only caught
        // here.
        if( !Files.isDirectory( newPath ) )
        {
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.changepath.notdir" ) );
        }

        if( !Files.isWritable( newPath ) )
        {
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.changepath.notwritable" ) );
        }

        // The string form of the parsed Path is stored rather than the raw request text.
        MaintenanceHelper.getCurrentConfiguration().put( ConfigKey.BACKUP_LOCATION.getKey(), newPath.toString() );

        return null;
    }

    @Override
    public Void invoke( final HttpServletRequest request, final HttpServletResponse response, final ChangeBackupLocationRequestData data ) throws IOException
    {
        return changeLocation( request, response, data );
    }

}
