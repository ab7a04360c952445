package com.inet.maintenance.server.backup.webapi.definitions;

import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.backup.handler.ExecuteBackupHandler;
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

/**
 * Handler for executing backup definitions
 *
 */
@Tag( name = "Backup", description = "Backup management operations" )
public class BackupExecuteHandler extends RequestHandler.WithParentPathToken<Void, Void, UUID> {

    /**
     * Constructor
     */
    public BackupExecuteHandler() {
        // The token "execute" is matched below the definition's UUID path segment, and the UUID
        // handed to handle comes from that parent token.
        super( "execute" );
    }

    @Override
    public String getHelpPageKey() {
        return "maintenance.backup.api.definition.execute";
    }

    /**
     * Handle the execution of a backup definition
     *
     * @param request The HTTP request
     * @param resp The HTTP response
     * @param body The request body (not used)
     * @param uuid The UUID of the backup definition
     * @return {@code null}
     * @throws IOException If an error occurs during response writing
     */
    @Operation(
        summary = "Execute a backup",
        description = "Executes a backup definition and returns the job ID",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Backup job started successfully",
                content = @Content(
                    mediaType = "application/json",
                    schema = @Schema(type = "string", description = "UUID of the created backup job", example = "550e8400-e29b-41d4-a716-446655440000")
                )
            ),
            @ApiResponse(responseCode = "404", description = "Backup definition not found")
        }
    )
    public Void executeBackup(HttpServletRequest request, HttpServletResponse resp, @Nullable Void body, @Nullable UUID uuid, boolean openApiInfo)
            throws IOException {
        // The UUID can be null, so the lookup has to cope with a missing id and leads to the
        // not-found branch below.
        BackupDefinition definition = BackupSettings.backupDefinitionForUUID(uuid);

        if (definition == null) {
            // An unknown definition gets a 404, and no job is created for it.
            ResponseWriter.notFound(resp);
            return null;
        } else {
            // The job is created before anything is written, and only its job id is sent back, as
            // a JSON string. The openApiInfo flag from the request is passed straight through to
            // the job.
            ResponseWriter.json(resp, ExecuteBackupHandler.createJob(definition, openApiInfo).getJobId().toString());
            return null;
        }
    }

    /**
     * Entry point of the web API, delegates to {@link #executeBackup}
     */
    @Operation(
        summary = "Execute a backup",
        description = "Executes a backup definition and returns the job ID",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Backup job started successfully",
                content = @Content(
                    mediaType = "application/json",
                    schema = @Schema(type = "string", description = "UUID of the created backup job", example = "550e8400-e29b-41d4-a716-446655440000")
                )
            ),
            @ApiResponse(responseCode = "404", description = "Backup definition not found")
        }
    )
    @Override
    public Void handle(HttpServletRequest request, HttpServletResponse resp, @Nullable Void body, @Nullable UUID uuid, boolean openApiInfo)
            throws IOException {
        // The OpenAPI annotations are repeated here, so keep them in step with executeBackup when
        // either one changes.
        return executeBackup(request, resp, body, uuid, openApiInfo);
    }

}
