/*
 * Serves the list of all backup definitions under the "definitions" segment as a JSON array of
 * BackupListResponse summaries. A DefinitionInfoHandler is attached as the generic handler, and
 * its typeFor turns the text of a further segment into the UUID that the second type argument
 * calls for.
 */
package com.inet.maintenance.server.backup.webapi.definitions;

import com.inet.maintenance.server.backup.webapi.model.BackupListResponse;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandlerGenericBase;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefinitionListHandler extends RequestHandlerGenericBase<Void, UUID> {

    public DefinitionListHandler() {
        super("definitions");
        // The generic handler supplies the String-to-UUID conversion, so a segment that is not
        // valid UUID text still yields a name-based UUID rather than an error.
        setGenericRequestHandler(new DefinitionInfoHandler());
    }

    @Override
    public String getHelpPageKey()
    {
        return "maintenance.backup.api.definitionlist";
    }

    @Override
    public void handle( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, Void s,
                        @Nullable List<String> parameters, boolean authenticated ) throws IOException {
        listDefinitions( req, res, s, parameters, authenticated );
    }

    public void listDefinitions( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, Void s,
                                 @Nullable List<String> parameters, boolean authenticated ) throws IOException
    {
        // Definitions are only summarised here, never written in full; when there are no
        // definitions the response is an empty JSON array, not a not-found answer.
        List<BackupListResponse> list = com.inet.maintenance.server.backup.BackupSettings.backupDefinitions()
                .stream()
                .map( definition -> BackupListResponse.from( definition ) )
                .collect( Collectors.toList() );
        ResponseWriter.json( res, list );
    }
}
