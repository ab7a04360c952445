package com.inet.maintenance.server.backup.webapi.definitions;

import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.GenericInfoHandler;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Resolves the "definitionid" path segment to a UUID and serves a single definition, or passes on
 * to the execute and results sub handlers.
 */
public class DefinitionInfoHandler extends GenericInfoHandler<UUID> {

    /**
     * Default constructor
     */
    public DefinitionInfoHandler()
    {
        super( "definitionid" );
        // Sub handlers registered here are reached below a definition id, so they receive the UUID
        // resolved by typeFor.
        registerRequestHandler( new DefinitionExecuteHandler() );
        registerRequestHandler( new DefinitionResultsHandler());
    }

    @Override
    public UUID typeFor( String s )
    {
        return toUuid( s );
    }

    public UUID toUuid( String uuid )
    {
        try {
            // Any string yields a UUID, so lookups never fail on parsing; for example "daily"
            // becomes a fixed name based UUID which normally matches no stored definition and
            // leads to a 404.
            return UUID.fromString( uuid );
        } catch (IllegalArgumentException | NullPointerException e) {
            // strings that are no valid UUID are mapped to a name based UUID
            return UUID.nameUUIDFromBytes( uuid.getBytes() );
        }
    }

    @Override
    public String getHelpPageKey()
    {
        return "maintenance.backup.api.definition";
    }

    @Override
    public void handle( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, UUID s,
                        @Nullable List<String> parameters, boolean authenticated ) throws IOException {
        getDefinition( req, res, s, parameters, authenticated );
    }

    /**
     * Returns the backup definition with the given Id
     *
     * @param req the servlet request.
     * @param res the servlet response.
     * @param id id of the definition
     * @param parameters the parameters of the request.
     * @param authenticated the server.auth.Authentication state.
     *
     * @throws IOException if writing the response failed.
     */
    public void getDefinition( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, UUID id,
                               @Nullable List<String> parameters, boolean authenticated ) throws IOException
    {
        // Unlike the list response, the whole definition object is written as JSON here.
        BackupDefinition definition = com.inet.maintenance.server.backup.BackupSettings.backupDefinitionForUUID(id);
        if(definition == null) {
            ResponseWriter.notFound( res );
            return;
        }
        ResponseWriter.json( res, definition );
    }
}
