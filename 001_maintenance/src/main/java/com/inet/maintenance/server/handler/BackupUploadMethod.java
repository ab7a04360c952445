/*
 * Receives one or more uploaded files from a multipart request and hands each one to a
 * BackupManager to import as a backup. invoke delegates to handleUpload. handleUpload walks the
 * request parts in order, skips the part named json, and stops at the first part that fails. Each
 * failure reaches the client as a ClientMessageException with a localized message.
 */
package com.inet.maintenance.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.server.backup.BackupManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

/**
 * Upload a backup
 */
public class BackupUploadMethod extends ServiceMethod<Void, Void>
{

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

    public Void handleUpload( HttpServletRequest request, HttpServletResponse response, Void json ) throws IOException
    {
        BackupManager backupManager = new BackupManager();
        Collection<Part> parts;
        try
        {
            // getParts throws ServletException when the request is not multipart, and the outer
            // catch turns that into the same no-upload message as an empty part list.
            parts = request.getParts();
            if( parts == null || parts.size() == 0 )
            {
                throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.upload.noupload" ) );
            }
            for( Part part : parts )
            {
                if( "json".equals( part.getName() ) )
                {
                    // skip the json part of the upload request
                    continue;
                }
                // Parts are imported one after another, so when a later part fails, the parts
                // imported before it stay imported.
                try( InputStream in = part.getInputStream() )
                {
                    String filename = part.getSubmittedFileName();
                    if( backupManager.importBackup( in, filename ) == null )
                    {
                        throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.upload.nobackup", filename ) );
                    }
                }
                catch( Throwable t )
                {
                    // This catch surrounds the whole block, so the not-a-backup exception thrown
                    // above also lands here. It is then reported again under backup.upload.failed,
                    // with its text passed through getUserFriendlyErrorMessage.
                    throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.upload.failed", StringFunctions.getUserFriendlyErrorMessage( t ) ) );
                }
            }
        }
        catch( ServletException e )
        {
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.upload.noupload" ) );
        }
        return null;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void json ) throws IOException
    {
        return handleUpload( request, response, json );
    }

}
