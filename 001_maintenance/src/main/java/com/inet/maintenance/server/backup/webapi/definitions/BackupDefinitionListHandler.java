/*
 * Lists every backup definition as JSON entries holding only an id and a name. The constructor
 * installs a BackupDefinitionHandler as this handler's generic request handler; that handler
 * serves a single definition by UUID. handle delegates to listDefinitions, which reads all
 * definitions from the settings and maps each one to a BackupListResponse.
 */
package com.inet.maintenance.server.backup.webapi.definitions;

import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.backup.webapi.model.BackupListResponse;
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
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler for listing backup definitions via the REST API
 *
 */
@Tag( name = "Backup", description = "Backup management operations" )
public class BackupDefinitionListHandler extends RequestHandler<Void, Void> {

    /**
     * Constructor
     */
    public BackupDefinitionListHandler() {
        // "definitions" is the name this handler is registered under; the single-definition
        // handler set below uses "definition".
        super( "definitions" );
        // The generic handler is set once per instance, so each list handler owns its own
        // BackupDefinitionHandler.
        setGenericRequestHandler( new BackupDefinitionHandler() );
    }

    @Override
    public String getHelpPageKey() {
        // Fixed key naming the help page for the list endpoint.
        return "maintenance.backup.api.definitionlist";
    }

    /**
     * Handle the request to list all backup definitions
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @param none Always null
     * @return {@code null}
     * @throws IOException If an error occurs during response writing
     */
    @Operation(
        summary = "List backup definitions",
        description = "Returns a list of all available backup definitions",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "List of backup definitions retrieved successfully",
                content = @Content(
                    mediaType = "application/json",
                    array = @ArraySchema(schema = @Schema(implementation = BackupListResponse.class))
                )
            )
        }
    )
    public Void listDefinitions( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
            @Nullable Void none, boolean openApiInfo ) throws IOException {
        // An empty list is still written as JSON rather than reported as not found; this endpoint
        // has no 404 case.
        List<BackupDefinition> definitions = BackupSettings.backupDefinitions();
        // Each entry takes the definition's id as a string; a definition without an id gets a
        // fresh random UUID, so its listed id differs on every request.
        ResponseWriter.json( response, definitions.stream().map( BackupListResponse::from ).collect( Collectors.toList() ) );
        // Void return only; the JSON has already been written.
        return null;
    }

    /**
     * Entry point of the web API, delegates to {@link #listDefinitions}
     */
    @Operation(
        summary = "List backup definitions",
        description = "Returns a list of all available backup definitions",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "List of backup definitions retrieved successfully",
                content = @Content(
                    mediaType = "application/json",
                    array = @ArraySchema(schema = @Schema(implementation = BackupListResponse.class))
                )
            )
        }
    )
    @Override
    public Void handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
            @Nullable Void none, boolean openApiInfo ) throws IOException {
        // openApiInfo is passed along but listDefinitions does not use it.
        return listDefinitions( request, response, none, openApiInfo );
    }

}
