/*
 * Answers requests for the results of one backup definition, taking the definition's UUID from the
 * parent path token. It looks up the definition, keeps only the backup jobs whose definition id
 * matches, and writes them directly to the response as a JSON list of BackupListResponse entries.
 * An unknown definition and a definition without jobs both end in not found. Requests below the
 * results path go to a BackupJobHandler.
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

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * This handler allows to load the results of all backup jobs of a backup definition.
 */
public class BackupDefinitionResultsHandler extends RequestHandler.WithParentPathToken<Void, Void, UUID>
{

    private static final String PATH_TOKEN_RESULTS = "results";

    /**
     * Creates the handler for the results path of a definition.
     */
    public BackupDefinitionResultsHandler()
    {
        super( PATH_TOKEN_RESULTS );
        setGenericRequestHandler( new BackupJobHandler() );
    }

    public Void writeResults( HttpServletRequest request, HttpServletResponse response, @Nullable Void pathParameter, @Nullable UUID definitionId,
                       boolean callFromGeneric )
                    throws IOException
    {
        // If no definition matches the UUID, the reply is a plain not found with no message.
        BackupDefinition definition = BackupSettings.backupDefinitionForUUID( definitionId );
        if( definition == null )
        {
            ResponseWriter.notFound( response );
            return null;
        }
        List<BackupJob> collectedJobs = BackupSettings.backupJobs();
        // Filters the list in place, which assumes backupJobs returns a modifiable list. Only jobs of
        // this definition remain.
        collectedJobs.removeIf( j -> !j.getDefinitionId().equals( definition.getId() ) );
        // A known definition with zero jobs is also reported as not found, but with a localized
        // message, so clients never receive an empty array here.
        if( collectedJobs.isEmpty() )
        {
            ResponseWriter.notFound( response, InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.status.notfound" ) );
            return null;
        }
        // The JSON body is written here, so the method returns null instead of a value for the
        // framework to write.
        ResponseWriter.json( response, collectedJobs.stream().map( BackupListResponse::from ).collect( Collectors.toList() ) );
        return null;
    }

    @Override
    public String getHelpPageKey()
    {
        return "maintenance.backup.api.resultlist";
    }

    @Override
    public Void handle( HttpServletRequest request, HttpServletResponse response, @Nullable Void pathParameter, @Nullable UUID parentPath,
                          boolean callFromGeneric )
                    throws IOException
    {
        // The parent path token holds the definition UUID and is handed on as definitionId.
        return writeResults( request, response, pathParameter, parentPath, callFromGeneric );
    }

}
