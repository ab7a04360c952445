/*
 * Lists the backup jobs of one definition, identified by the UUID its parent handler reads from
 * the path, as JSON entries of id and name. The definition is looked up first; if it is missing,
 * the answer is not found. Otherwise all jobs are read, those of other definitions are removed,
 * and a remaining empty list gives a second not-found answer carrying a message. The constructor
 * sets a BackupJobHandler as the generic request handler.
 */
package com.inet.maintenance.server.backup.webapi.definitions;

import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.backup.webapi.model.BackupListResponse;
import com.inet.maintenance.server.backup.webapi.results.BackupJobHandler;
import com.inet.plugin.webapi.api.ResponseWriter;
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
 * Handler for listing backup results of a specific backup definition
 *
 */
@Tag( name = "Backup", description = "Backup results operations" )
public class BackupResultsHandler extends RequestHandler.WithParentPathToken<Void, Void, UUID> {

    /**
     * Constructor
     */
    public BackupResultsHandler() {
        // "results" is the name this handler is registered under below a definition.
        super( "results" );
        // Set once per instance; each results handler owns its own BackupJobHandler.
        setGenericRequestHandler( new BackupJobHandler() );
    }

    @Override
    public String getHelpPageKey() {
        // Fixed key naming the help page for the results list.
        return "maintenance.backup.api.resultlist";
    }

    /**
     * Handle the request to list backup results for a specific definition
     *
     * @param request the http request
     * @param resp the http response
     * @param none no request object expected here
     * @param uuid the uuid of the backup definition
     * @return {@code null}
     * @throws IOException on write problems
     */
    @Operation(
        summary = "List backup results for definition",
        description = "Lists all backup jobs and their results for a specific backup definition",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "List of backup jobs retrieved successfully",
                content = @Content(
                    mediaType = "application/json",
                    array = @ArraySchema(schema = @Schema(implementation = BackupListResponse.class))
                )
            ),
            @ApiResponse(responseCode = "404", description = "Backup definition not found or no results available")
        }
    )
    public Void listResults( HttpServletRequest request, HttpServletResponse resp, @Nullable Void none, @Nullable UUID uuid, boolean openApiInfo )
            throws IOException {
        // As in the single-definition handler, a null uuid is passed to the lookup unchanged.
        BackupDefinition definition = BackupSettings.backupDefinitionForUUID( uuid );
        if( definition == null ) {
            // No message here; only the empty-results case below adds one.
            ResponseWriter.notFound( resp );
        } else {
            // removeIf below changes this list itself, so it must be modifiable, or List.removeIf
            // throws UnsupportedOperationException. The filter also calls equals on
            // definition.getId(), so the definition needs a non-null id.
            List<BackupJob> results = BackupSettings.backupJobs();
            // This keeps only the jobs of this definition; a job without definition id is dropped.
            results.removeIf( job -> !definition.getId().equals( job.getDefinitionId() ) );

            // Example: of three jobs, two belong to other definitions, so one entry is written. If
            // all three belong elsewhere, the list is empty and the answer is not found.
            if( results.isEmpty() ) {
                // The text is read from the plugin's message bundle by key, so the 404 body has a
                // localized status message.
                ResponseWriter.notFound( resp, InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.status.notfound" ) );
                // The early return stops the JSON list from also being written after the not-found
                // answer.
                return null;
            }

            // Each job maps to its job id and name; a job without a job id gets a random UUID that
            // changes on every request.
            ResponseWriter.json( resp, results.stream().map( BackupListResponse::from ).collect( Collectors.toList() ) );
        }
        // Void return only; one of the writes above has already filled the response.
        return null;
    }

    /**
     * Entry point of the web API, delegates to {@link #listResults}
     */
    @Operation(
        summary = "List backup results for definition",
        description = "Lists all backup jobs and their results for a specific backup definition",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "List of backup jobs retrieved successfully",
                content = @Content(
                    mediaType = "application/json",
                    array = @ArraySchema(schema = @Schema(implementation = BackupListResponse.class))
                )
            ),
            @ApiResponse(responseCode = "404", description = "Backup definition not found or no results available")
        }
    )
    @Override
    public Void handle( HttpServletRequest request, HttpServletResponse resp, @Nullable Void none, @Nullable UUID uuid, boolean openApiInfo )
            throws IOException {
        // openApiInfo is passed along but listResults does not use it.
        return listResults( request, resp, none, uuid, openApiInfo );
    }

}
