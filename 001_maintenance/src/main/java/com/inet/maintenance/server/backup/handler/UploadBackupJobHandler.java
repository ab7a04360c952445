/*
 * Accepts a multipart upload and extracts every part except the one named json as a backup through
 * BackupSettings. Parts are handled in order, and the first failing part ends the request with a
 * client message. Backups already extracted from earlier parts are not undone here.
 */
package com.inet.maintenance.server.backup.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

/**
 * Receive the upload for a new backup job.
 */
public class UploadBackupJobHandler extends ServiceMethod<Void, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "maintenance_backup_uploadjob";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public Void invoke( HttpServletRequest req, HttpServletResponse response, Void v ) throws IOException
    {
        BackupSettings settings = new BackupSettings();
        try
        {
            // A request that is not multipart makes getParts throw a ServletException, which the
            // outer catch reports as no upload, the same as an empty part list.
            Collection<Part> parts = req.getParts();
            if( parts == null || parts.size() == 0 )
            {
                throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.upload.noupload" ) );
            }
            Iterator<Part> it = parts.iterator();
            while( it.hasNext() )
            {
                Part part = it.next();
                // The json part is not treated as a backup file.
                if( "json".equals( part.getName() ) )
                {
                    continue;
                }
                try
                {
                    String fileName = part.getSubmittedFileName();
                    // The stream is closed after each part, even when extraction throws.
                    try (InputStream in = part.getInputStream())
                    {
                        // A null result from extractBackup means the file is not a backup, and the
                        // message names the submitted file.
                        if( settings.extractBackup( in, fileName ) == null )
                        {
                            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.upload.nobackup", fileName ), true );
                        }
                    }
                }
                catch( ClientMessageException ex )
                {
                    // Client messages pass through unchanged so the catch below does not wrap
                    // them.
                    throw ex;
                }
                catch( Throwable ex )
                {
                    // Any other failure, errors included, becomes an upload-failed message built
                    // from a readable form of the cause.
                    throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.upload.failed",
                                                                  StringFunctions.getUserFriendlyErrorMessage( ex ) ) );
                }
            }
        }
        catch( ServletException ex )
        {
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.upload.noupload" ) );
        }
        return null;
    }
}
