/*
 * Web API endpoint that returns every known backup job as a list of BackupListResponse objects.
 * handle reads BackupSettings.backupJobs(), converts each job with BackupListResponse::from and
 * returns the list for the framework to write. The request data and the parent-path UUID are not
 * used. The constructor also installs a BackupJobHandler through setGenericRequestHandler.
 */
package com.inet.maintenance.server.backup.webapi.results;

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

/**
 * Handler to get all backups/results
 */
@Tag(name = "Backup", description = "Backup results operations")
public class BackupResultsListHandler extends RequestHandler.WithParentPathToken<Void, List<BackupListResponse>, UUID> {

    /**
     * Create a new instance of the {@link BackupResultsListHandler}.
     */
    public BackupResultsListHandler() {
        super("results");
        // A new BackupJobHandler is created for each instance of this list handler.
        setGenericRequestHandler(new BackupJobHandler());
    }

    @Override
    public String getHelpPageKey() {
        return "maintenance.backup.api.resultlist";
    }

    @Operation(summary = "List backup results",
            description = "Lists all backup jobs and their results",
            responses = @ApiResponse(responseCode = "200",
                    description = "List of backup jobs retrieved successfully",
                    content = @Content(mediaType = "application/json",
                            array = @ArraySchema(schema = @Schema(implementation = BackupListResponse.class)))))
    @Override
    public List<BackupListResponse> handle(HttpServletRequest req, HttpServletResponse resp, @Nullable Void requestData, @Nullable UUID uuid, boolean openApiInfo) throws IOException {
        // The uuid argument is ignored, so the result is the same for any parent path token. An
        // empty job collection yields an empty list, not a 404. Collectors.toList keeps the
        // encounter order of the collection's stream.
        return BackupSettings.backupJobs().stream()
                .map(BackupListResponse::from)
                .collect(Collectors.toList());
    }
}
