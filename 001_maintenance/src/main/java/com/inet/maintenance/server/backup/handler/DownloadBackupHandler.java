/*
 * Streams a stored backup job to the client as a ZIP attachment. download reads the job id and an
 * optional JSON list of task keys from request parameters, resolves the job, picks the task keys
 * to include, sets the attachment name and content type, and then hands the response output stream
 * to packBackup, which writes the archive. Headers are set before the stream is fetched and
 * written, since a servlet response cannot change its headers once the body is committed.
 */
package com.inet.maintenance.server.backup.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Handler to download a backup Job.
 */
public class DownloadBackupHandler extends ServiceMethod<Void, Void>
{

    /**
     * @inheritDoc
     */
    @Override
    public String getMethodName()
    {
        return "maintenance_backup_download";
    }

    /**
     * Handler for a backup job download.
     *
     * @param request {@link HttpServletRequest}
     * @param response {@link HttpServletResponse}
     * @param data Nothing
     * @return Nothing
     * @throws IOException if the download failed
     */
    public Void download( HttpServletRequest request, HttpServletResponse response, Void data ) throws IOException
    {
        // Input comes from request parameters, not from the typed request body, which is why the
        // data type is Void.
        String jobid = request.getParameter( "jobid" );
        String tasksString = request.getParameter( "tasks" );
        if( StringFunctions.isEmpty( jobid ) )
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.download.notfound" ) );

        BackupJob backupJob = null;
        try
        {
            // UUID.fromString throws IllegalArgumentException on malformed text; catching it gives
            // a garbage id the same not-found answer as an unknown id.
            backupJob = BackupSettings.backupJobForUUID( UUID.fromString( jobid ) );
        }
        catch( IllegalArgumentException e )
        {
            // not a job id: answered as not found
        }
        if( backupJob == null )
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.download.notfound" ) );

        List<String> tasks = null;
        if( !StringFunctions.isEmpty( tasksString ) )
        {
            // The tasks parameter is a JSON array of strings, for example ["a","b"], which becomes
            // a list of two task keys.
            tasks = new Json().fromJson( tasksString, new JsonParameterizedType( ArrayList.class, new Type[]{ String.class } ) );
        }
        // A missing parameter, a null parse result or an empty array "[]" all fall back to every
        // task key of the job.
        if( tasks == null || tasks.isEmpty() )
            tasks = backupJob.getTaskKeys();

        String path = backupJob.getContentInformation().getPath();
        // For a content path of /backups/job1 the name is job1.zip; a null or empty path gives
        // backup.zip.
        String filename = (path != null && !path.isEmpty() ? Path.of( path ).getFileName() : "backup") + ".zip";
        ServletUtils.setContentDisposition( response, filename, false );
        response.setContentType( "application/zip" );

        // The stream is fetched only after the headers are set; packBackup writes the archive
        // straight into it, so nothing is buffered here.
        ServletOutputStream os = response.getOutputStream();
        BackupSettings backupSettings = new BackupSettings();
        backupSettings.packBackup( backupJob, tasks, os );

        return null;
    }

    /**
     * @inheritDoc
     */
    @Override
    public short getMethodType()
    {
        return 2;
    }

    /**
     * @inheritDoc
     */
    @Override
    public Void invoke( HttpServletRequest req, HttpServletResponse resp, Void data ) throws IOException
    {
        return download( req, resp, data );
    }

}
