package com.inet.maintenance.server.backup.webapi.results;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the results of one backup job to the response under the "download" path segment.
 */
public class ResultDownloadHandler extends RequestHandler<UUID> {

    /**
     * Default constructor.
     */
    public ResultDownloadHandler() {
        super( "download" );
    }

    @Override
    public String getHelpPageKey() {
        return "maintenance.backup.api.result.download";
    }

    /**
     * Downloads the backup results from the request api
     *
     * @param req the servlet request.
     * @param res the servlet response.
     * @param jobId the jobId of the requested results
     * @param authenticated the server.auth.Authentication state.
     *
     * @throws IOException if writing the response failed.
     */
    public void download( HttpServletRequest req, HttpServletResponse res, UUID jobId, boolean authenticated ) throws IOException {
        BackupJob job = com.inet.maintenance.server.backup.BackupSettings.backupJobForUUID( jobId );
        if(job == null) {
            // The 404 message carries the requested job id, which may be a name based UUID derived
            // from the path.
            ResponseWriter.notFound( res, jobId.toString() );
            return;
        }
        String taskstring = req.getParameter( "tasks" );
        List<String> tasks = null;

        // A "tasks" parameter such as "a,b" selects those task keys; values are split on commas
        // only and are not trimmed, so "a, b" yields " b". Without it all task keys of the job are
        // used.
        if(taskstring != null) {
            tasks = Arrays.asList( taskstring.split( "," ) );
        } else {
            tasks = job.getTaskKeys();
        }

        // Any failure, including errors, is logged and turned into a ClientMessageException with
        // its message, so the client gets a message instead of a plain server error.
        try {
            com.inet.maintenance.server.backup.BackupSettings settings = new com.inet.maintenance.server.backup.BackupSettings();
            settings.downloadBackup( job, tasks, res );
        } catch( Throwable t ) {
            InetMaintenanceServerPlugin.LOGGER.error( t );
            throw new ClientMessageException( t.getMessage() );
        }
    }

    /**
     * Checks if the given jobid exists
     *
     * @param req the servlet request.
     * @param jobId the id of the requested job
     * @param parameters request parameters.
     * @return true if the jobId exists
     */
    public Boolean canHandle( HttpServletRequest req, UUID jobId, List<String> parameters )
    {
        return com.inet.maintenance.server.backup.BackupSettings.backupJobForUUID(jobId) != null;
    }

    /**
     * Checks if the given jobid exists
     *
     * @param req the servlet request.
     * @param jobId the id of the requested job
     * @param parameters request parameters.
     * @return true if the jobId exists
     */
    @Override
    public Boolean coreServletHasToHandleRequest( HttpServletRequest req, UUID jobId, List<String> parameters )
    {
        return canHandle( req, jobId, parameters );
    }

    @Override
    public void handle( HttpServletRequest req, HttpServletResponse res, UUID s, boolean authenticated ) throws IOException
    {
        download( req, res, s, authenticated );
    }
}
