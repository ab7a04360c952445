/*
 * Serves one backup definition, found by the UUID in the current path token, as JSON, or answers
 * not found when no definition matches. The constructor registers two child handlers: one starts a
 * backup job for the definition, and one lists the jobs that belong to it. The framework calls
 * typeFor to turn the path token into a UUID, then calls handle, which delegates to getDefinition.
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
 * Handler to deliver a backup definition by its UUID
 *
 */
@Tag( name = "Backup", description = "Backup definition operations" )
public class BackupDefinitionHandler extends RequestHandler.WithCurrentPathToken<Void, Void, UUID> {

    /**
     * Constructor
     */
    public BackupDefinitionHandler() {
        // The name "definition" is passed to the path-token base class; typeFor parses the token
        // that goes with it into the UUID handed to handle.
        super( "definition" );
        // Child handlers are registered in the constructor, so each new instance carries both the
        // execute and the results endpoint beneath it.
        registerRequestHandler( new BackupExecuteHandler() );
        registerRequestHandler( new BackupResultsHandler() );
    }

    @Override
    public String getHelpPageKey() {
        // Fixed key naming the help page for this endpoint.
        return "maintenance.backup.api.definition";
    }

    public UUID parseUuid( String uuidParam ) {
        // There is no null or format check here: "abc" throws IllegalArgumentException, and null
        // throws NullPointerException.
        return UUID.fromString( uuidParam );
    }

    /**
     * Converts the path token, delegates to {@link #parseUuid}
     */
    @Override
    public UUID typeFor( String uuidParam ) {
        // All path-token conversion goes through parseUuid, so a change to accepted formats
        // belongs there.
        return parseUuid( uuidParam );
    }

    /**
     * Handle the definition request
     *
     * @param request the http request
     * @param resp the http response
     * @param none no request object expected here
     * @param uuid the uuid of the backup definition
     * @return {@code null}
     * @throws IOException on write problems
     */
    @Operation(
        summary = "Get backup definition details",
        description = "Retrieves details of a specific backup definition by its UUID",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Backup definition retrieved successfully",
                content = @Content(
                    mediaType = "application/json",
                    schema = @Schema(implementation = BackupDefinition.class)
                )
            ),
            @ApiResponse(responseCode = "404", description = "Backup definition not found")
        }
    )
    public Void getDefinition( HttpServletRequest request, HttpServletResponse resp, @Nullable Void none, @Nullable UUID uuid, boolean openApiInfo ) throws IOException {
        // The uuid is passed on as is, even when null; only a null result from the lookup is
        // treated as not found.
        BackupDefinition definition = BackupSettings.backupDefinitionForUUID( uuid );
        if( definition == null ) {
            // No message is given, unlike the results handler, which adds a text to its not-found
            // answer.
            ResponseWriter.notFound( resp );
        } else {
            // The full definition object is serialized here, not the reduced id-and-name entry
            // used by the list endpoints.
            ResponseWriter.json( resp, definition );
        }
        // Void return only; the response has already been written.
        return null;
    }

    /**
     * Entry point of the web API, delegates to {@link #getDefinition}
     */
    @Operation(
        summary = "Get backup definition details",
        description = "Retrieves details of a specific backup definition by its UUID",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Backup definition retrieved successfully",
                content = @Content(
                    mediaType = "application/json",
                    schema = @Schema(implementation = BackupDefinition.class)
                )
            ),
            @ApiResponse(responseCode = "404", description = "Backup definition not found")
        }
    )
    @Override
    public Void handle( HttpServletRequest request, HttpServletResponse resp, @Nullable Void none, @Nullable UUID uuid, boolean openApiInfo ) throws IOException {
        // The openApiInfo flag is passed along, but getDefinition does not read it.
        return getDefinition( request, resp, none, uuid, openApiInfo );
    }

}
