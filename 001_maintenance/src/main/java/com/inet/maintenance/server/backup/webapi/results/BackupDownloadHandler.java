/*
 * Serves the files of one backup job as a sub-request under a job whose UUID comes from the parent
 * path token. handle looks the job up through BackupSettings and answers not-found if it is
 * absent. It then takes the task keys from the optional tasks parameter or from the job itself,
 * and passes job, keys and response to a new BackupSettings instance, which writes the download.
 * coreServletHasToHandleRequest does the same lookup, so it answers true only for jobs that exist.
 */
package com.inet.maintenance.server.backup.webapi.results;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Tag( name = "Backup", description = "Backup download operations" )
public class BackupDownloadHandler extends RequestHandler.WithParentPathToken<Void, Void, UUID>
{
    public BackupDownloadHandler()
    {
        super( "download" );
    }

    @Override
    @Operation(
        summary = "Download backup result",
        description = "Downloads the backup files for a specific backup job. Optionally filter by task keys.",
        responses = {
            @ApiResponse(responseCode = "200", description = "Backup files downloaded successfully",
                content = @Content(mediaType = "application/zip")),
            @ApiResponse(responseCode = "404", description = "Backup job not found"),
            @ApiResponse(responseCode = "500", description = "Error during backup download")
        }
    )
    public Void handle( @Nonnull HttpServletRequest httpServletRequest, @Nonnull HttpServletResponse response, @Nullable Void input,
                              @Nullable UUID uuid, boolean isBody ) throws IOException
    {
        // The UUID is the parent path token; if no job comes back, the request ends with
        // not-found, echoing the UUID or an empty string when it is null.
        BackupJob job = BackupSettings.backupJobForUUID( uuid );
        if( job == null )
        {
            ResponseWriter.notFound( response, uuid == null ? "" : uuid.toString() );
            return null;
        }

        BackupSettings settings = null;
        String tasksParam = httpServletRequest.getParameter( "tasks" );
        List<String> tasks = null;
        // A missing or whitespace-only parameter falls back to every task key of the job. Entries
        // are not trimmed, and String.split drops only trailing empty strings, so "a, b," yields
        // "a" and " b".
        if( tasksParam != null && !tasksParam.trim().isEmpty() )
        {
            // Comma-separated task keys to include in the download
            tasks = Arrays.asList( tasksParam.split( "," ) );
        }
        else
        {
            tasks = job.getTaskKeys();
        }
        try
        {
            settings = new BackupSettings();
            settings.downloadBackup( job, tasks, response );

        }
        catch( Throwable e )
        {
            // Any Throwable, Errors included, is logged and then rethrown as a
            // ClientMessageException built from its message alone.
            InetMaintenanceServerPlugin.LOGGER.error( e );
            throw new ClientMessageException( e.getMessage() );
        }
        return null;

    }


    @Override
    public Boolean coreServletHasToHandleRequest( @Nonnull HttpServletRequest httpServletRequest, @Nonnull UUID uuid, @Nonnull List<String> detailPath )
    {
        return BackupSettings.backupJobForUUID( uuid ) != null;
    }

    @Override
    public String getHelpPageKey()
    {
        return "maintenance.backup.api.result.download";
    }
}
