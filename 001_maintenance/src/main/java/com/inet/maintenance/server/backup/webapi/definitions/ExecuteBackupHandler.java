/*
 * Web API endpoint that looks up a backup definition by the UUID taken from the parent path and
 * starts a backup job for it. handle resolves the definition through BackupSettings and answers
 * 404 when none matches. Otherwise it hands job creation to the server-side ExecuteBackupHandler
 * of the same simple name and writes the new job's ID as a JSON string. The Swagger annotations
 * describe these two outcomes for the OpenAPI description.
 */
package com.inet.maintenance.server.backup.webapi.definitions;

import com.inet.maintenance.api.backup.BackupDefinition;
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

/**
 * Handler for executing backup definitions.
 */
@Tag(name = "Backup", description = "Backup management operations")
public class ExecuteBackupHandler extends RequestHandler.WithParentPathToken<Void, Void, UUID> {

    /**
     * Create a new instance of the {@link ExecuteBackupHandler}.
     */
    public ExecuteBackupHandler() {
        super("execute");
    }

    @Operation(summary = "Execute a backup",
               description = "Executes a backup definition and returns the job ID",
    responses = {
                @ApiResponse(responseCode = "200",
                             description = "Backup job started successfully",
                             content = @Content(mediaType = "application/json",
                                                schema = @Schema(type = "string",
                                                                 description = "UUID of the created backup job",
                                                                 example = "550e8400-e29b-41d4-a716-446655440000"))),
                @ApiResponse(responseCode = "404",
                             description = "Backup definition not found")
    }

    )
    @Override
    public Void handle(HttpServletRequest req, HttpServletResponse resp, @Nullable Void requestData, @Nullable UUID uuid, boolean openApiInfo) throws IOException {
        // uuid may be null; whatever the lookup returns for it, a null definition takes the 404
        // branch below.
        BackupDefinition definition = BackupSettings.backupDefinitionForUUID(uuid);
        if (definition == null) {
            ResponseWriter.notFound(resp);
            // The response is written directly, so handle returns no body object of its own.
            return null;
        }
        // The fully qualified name is needed because this class shares its simple name with the
        // job-creating handler. openApiInfo is passed straight through to createJob, and only the
        // job's ID is sent back, as a string.
        ResponseWriter.json(resp, com.inet.maintenance.server.backup.handler.ExecuteBackupHandler.createJob(definition, openApiInfo).getJobId().toString());
        return null;
    }

    @Override
    public String getHelpPageKey() {
        return "maintenance.backup.api.definition.execute";
    }
}
