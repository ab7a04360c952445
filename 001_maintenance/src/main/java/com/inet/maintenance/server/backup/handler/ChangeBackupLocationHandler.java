/*
 * Validates a client-supplied directory path and, only when every check passes, stores it as the
 * backup location in the current configuration. The request goes from invoke to changeLocation,
 * which checks in order that the text is non-empty, parses to a path, is absolute, exists or can
 * be created, is a directory and is writable. The first check that fails throws a
 * ClientMessageException with its own message key, and the configuration is left unchanged.
 */
package com.inet.maintenance.server.backup.handler;

import com.inet.config.ConfigKey;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.server.data.backup.ChangeBackupLocationRequestData;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Changes the backup location path, to new one.
 */
public class ChangeBackupLocationHandler extends ServiceMethod<ChangeBackupLocationRequestData, Void>
{

    /**
     * @inheritDoc
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getMethodName()
    {
        return "maintenance_backup_changelocation";
    }

    /**
     * Change the location path.
     *
     * @param request {@link HttpServletRequest}
     * @param response {@link HttpServletResponse}
     * @param locationPath the new path for the backups
     * @return Nothing
     */
    public Void changeLocation( HttpServletRequest request, HttpServletResponse response, ChangeBackupLocationRequestData locationPath )
    {
        String locationPathString = locationPath.getPath();
        if( locationPathString == null || locationPathString.isEmpty() )
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.changepath.empty" ) );

        Path path;
        try
        {
            // Path.of throws InvalidPathException on characters the file system rejects; any
            // exception here is reported as an invalid path.
            path = Path.of( locationPathString );
        }
        catch( Exception e )
        {
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.changepath.invalid" ) );
        }
        // A relative path would resolve against the server's working directory, so only absolute
        // paths are accepted.
        if( !path.isAbsolute() )
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.changepath.absolute" ) );

        if( !Files.exists( path ) )
        {
            try
            {
                // createDirectories also creates missing parents, so for /data/backups/new with
                // only /data present, both backups and new are created.
                Files.createDirectories( path );
            }
            catch( IOException e )
            {
                throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.changepath.notcreated" ) );
            }
        }

        // Existence is checked again after the creation attempt, so the directory and writable
        // checks below only run on a path that is present.
        if( !Files.exists( path ) )
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.changepath.notcreated" ) );
        // An existing regular file at this path passes the existence checks but is refused here.
        if( !Files.isDirectory( path ) )
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.changepath.notdir" ) );
        if( !Files.isWritable( path ) )
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.changepath.notwritable" ) );

        // The parsed path's string form is stored rather than the raw input, so it can differ in
        // form, for example with doubled separators removed.
        MaintenanceHelper.getCurrentConfiguration().put( ConfigKey.BACKUP_LOCATION.getKey(), path.toString() );

        // there is nothing to return here
        return null;
    }

    /**
     * @inheritDoc
     */
    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, ChangeBackupLocationRequestData data ) throws IOException
    {
        return changeLocation( request, response, data );
    }
}
