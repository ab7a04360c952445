/*
 * Exposes one backup job, addressed by a UUID path segment, as JSON and carries the download
 * handler beneath it. typeFor turns the segment into the UUID that handle and the registered
 * BackupDownloadHandler receive. handle fetches the job from BackupSettings and writes it with
 * ResponseWriter, or answers not-found.
 */
package com.inet.maintenance.server.backup.webapi.results;

import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.UUID;

import javax.annotation.Nullable;

@Tag( name = "Backup", description = "Backup job operations" )
public class BackupJobHandler extends RequestHandler.WithCurrentPathToken<Void, Void, UUID>
{
    public BackupJobHandler()
    {
        super( "job" );
        // Registering it here places the download sub-path below a job segment, and
        // BackupDownloadHandler reads this handler's UUID as its parent token.
        registerRequestHandler( new BackupDownloadHandler() );
    }

    @Override
    public UUID typeFor( String pathSegmentValue )
    {
        // UUID.fromString throws IllegalArgumentException for text that is not in UUID form, so a
        // malformed segment never reaches handle.
        return UUID.fromString( pathSegmentValue );
    }

    @Override
    @Operation(
        summary = "Get backup job details",
        description = "Retrieves details of a specific backup job by its UUID",
        responses = {
            @ApiResponse(responseCode = "200", description = "Backup job details retrieved successfully",
                content = @Content(mediaType = "application/json", schema = @Schema(implementation = BackupJob.class))),
            @ApiResponse(responseCode = "404", description = "Backup job not found")
        }
    )
    public Void handle( HttpServletRequest httpServletRequest, HttpServletResponse response, @Nullable Void aVoid,
                              @Nullable UUID uuid, boolean isBody ) throws IOException
    {
        BackupJob job = BackupSettings.backupJobForUUID( uuid );
        // Both branches return null because the response has already been written directly.
        if( job == null )
        {
            ResponseWriter.notFound( response, uuid == null ? "" : uuid.toString() );
            return null;
        }
        ResponseWriter.json( response, job );
        return null;
    }



    @Override
    public String getHelpPageKey()
    {
        return "maintenance.backup.api.result";
    }
}
