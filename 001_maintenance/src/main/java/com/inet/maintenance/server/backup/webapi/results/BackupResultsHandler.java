/*
 * Lists every backup job known to BackupSettings as BackupListResponse entries and serves as the
 * entry point for per-job requests. Its constructor installs a BackupJobHandler as the generic
 * handler, and that handler registers the download handler. The three handlers therefore form one
 * chain, from the list down to a single job's files.
 */
package com.inet.maintenance.server.backup.webapi.results;

import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.backup.webapi.model.BackupListResponse;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

@Tag( name = "Backup", description = "Backup results operations" )
public class BackupResultsHandler extends RequestHandler.WithParentPathToken<Void, List<BackupListResponse>, UUID>
{
    public BackupResultsHandler()
    {
        super( "results" );
        // The job handler parses the following path segment as a UUID, giving each job its own
        // sub-path.
        setGenericRequestHandler( new BackupJobHandler() );
    }

    @Override
    public String getHelpPageKey()
    {
        return "maintenance.backup.api.resultlist";
    }

    @Override
    @Operation(
        summary = "List backup results",
        description = "Lists all backup jobs and their results",
        responses = {
            @ApiResponse(responseCode = "200", description = "List of backup jobs retrieved successfully",
                content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = BackupListResponse.class))))
        }
    )
    public List<BackupListResponse> handle( HttpServletRequest httpServletRequest, HttpServletResponse response, @Nullable Void input,
                              @Nullable UUID uuid, boolean isBody ) throws IOException
    {
        // Unlike the job handler, which writes its response itself, this one returns the list as
        // its result. The order follows backupJobs(), and no jobs yields an empty list.
        List<BackupJob> backupJobs = BackupSettings.backupJobs();
        return backupJobs.stream().map( job -> BackupListResponse.from( job ) ).collect( Collectors.toList() );
    }

}
