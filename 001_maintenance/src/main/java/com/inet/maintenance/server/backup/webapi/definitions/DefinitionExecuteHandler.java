package com.inet.maintenance.server.backup.webapi.definitions;

import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.maintenance.server.backup.handler.ExecuteBackupHandler;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web API handler under the "execute" path segment; it starts the backup definition whose id comes
 * from the enclosing definition handler.
 */
public class DefinitionExecuteHandler extends RequestHandler<UUID> {

    /**
     * Default constructor.
     */
    public DefinitionExecuteHandler() {
        super( "execute" );
    }

    /**
     * Executes the requested backup definition.
     *
     * @param req the servlet request.
     * @param res the servlet response.
     * @param id The uuid of the backup jobs definition.
     * @param authenticated the server.auth.Authentication state.
     *
     * @throws IOException if writing the response failed.
     */
    public void executeDefinition(HttpServletRequest req, HttpServletResponse res, UUID id, boolean authenticated ) throws IOException
    {
        // The id may be a name based UUID when the path segment was no valid UUID, so an unknown
        // id ends in a 404 instead of an error.
        BackupDefinition backupDefinition = com.inet.maintenance.server.backup.BackupSettings.backupDefinitionForUUID(id);
        if(backupDefinition == null) {
            ResponseWriter.notFound( res );
            return;
        }
        // The response body is only the job id of the started run as a JSON string, which a client
        // can use to query the results of that job.
        ResponseWriter.json(res, ExecuteBackupHandler.createJob(backupDefinition, authenticated).getJobId().toString() );
    }

    @Override
    public String getHelpPageKey()
    {
        return "maintenance.backup.api.definition.execute";
    }

    @Override
    public void handle( HttpServletRequest req, HttpServletResponse res, UUID s, boolean authenticated ) throws IOException
    {
        executeDefinition( req, res, s, authenticated );
    }
}
