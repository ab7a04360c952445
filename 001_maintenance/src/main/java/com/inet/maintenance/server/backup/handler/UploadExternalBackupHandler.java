/*
 * Imports a backup from a location given in the request, which may be a URL or a path on the
 * server. The text is first parsed as a URL. If that fails it is treated as a file path, which
 * must name an existing, readable file that is not a directory. The resolved URL is then opened
 * and its contents extracted through BackupSettings, with any failure reported as a client
 * message.
 */
package com.inet.maintenance.server.backup.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.data.backup.UploadExternalBackupRequestData;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.SuppressFBWarnings;

/**
 * Receive the upload for a new backup job.
 */
public class UploadExternalBackupHandler extends ServiceMethod<UploadExternalBackupRequestData, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "maintenance_backup_uploadexternaljob";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    @SuppressFBWarnings( value = { "PATH_TRAVERSAL_IN", "URLCONNECTION_SSRF_FD" }, justification = "Backup file on server is expected" )
    public Void invoke( HttpServletRequest req, HttpServletResponse response, UploadExternalBackupRequestData data ) throws ClientMessageException
    {
        BackupSettings settings = new BackupSettings();
        URL backupUrl = null;
        // Any text the URL class accepts, such as an http or file URL, is used as it is.
        try
        {
            // check url
            backupUrl = new URL( data.getBackupLocation() );
        }
        catch( MalformedURLException ex )
        {
            try
            {
                File backup = new File( data.getBackupLocation() );
                // A path that is missing, is a directory or is unreadable is rejected at once;
                // this exception leaves the method because the enclosing catch handles only
                // MalformedURLException.
                if( backup.exists() && !backup.isDirectory() && backup.canRead() )
                {
                    backupUrl = backup.toURI().toURL();
                }
                else
                {
                    throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.upload.nobackup", data.getBackupLocation() ) );
                }
            }
            catch( MalformedURLException ex2 )
            {
                // nothing to do there, just continue
            }
        }
        // Null here means the file URL could not be built from the path.
        if( backupUrl == null )
        {
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.upload.nobackup", data.getBackupLocation() ) );
        }

        // The file name is the last segment of the decoded URL path; for example, a path ending in
        // my%20backup.zip gives my backup.zip.
        String fileName = new File( EncodingFunctions.decodeUrlPath( backupUrl.getPath() ) ).getName();
        try (InputStream in = backupUrl.openStream())
        {
            if( settings.extractBackup( in, fileName ) == null )
            {
                throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.upload.nobackup", fileName ) );
            }
        }
        catch( Throwable ex )
        {
            // The ClientMessageException from the null check above is rethrown as it is;
            // everything else becomes an upload-failed message.
            if( ex instanceof ClientMessageException )
            {
                throw (ClientMessageException)ex;
            }
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.upload.failed",
                                                          StringFunctions.getUserFriendlyErrorMessage( ex ) ) );
        }
        return null;
    }
}
