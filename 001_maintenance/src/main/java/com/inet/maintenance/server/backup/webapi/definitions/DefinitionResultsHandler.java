/*
 * Lists the job results of one backup definition, taking the definition UUID as input and
 * answering with BackupListResponse summaries. It looks up the definition, keeps only the jobs
 * that belong to it and writes them as JSON. A ResultInfoHandler is attached as the generic
 * handler, the same kind of child the global results list uses.
 */
package com.inet.maintenance.server.backup.webapi.definitions;

import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.server.backup.webapi.model.BackupListResponse;
import com.inet.maintenance.server.backup.webapi.results.ResultInfoHandler;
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

public class DefinitionResultsHandler extends RequestHandlerGenericBase<UUID, UUID> {

    /**
     * Default constructor.
     */
    public DefinitionResultsHandler() {
        super( "results" );
        // The job id segment is converted by ResultInfoHandler.toUuid, so this handler's second
        // type argument is UUID.
        setGenericRequestHandler( new ResultInfoHandler() );
    }

    @Override
    public String getHelpPageKey()
    {
        return "maintenance.backup.api.resultlist";
    }

    @Override
    public void handle( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, UUID s,
                        @Nullable List<String> parameters, boolean authenticated ) throws IOException
    {
        listResults( req, res, s, parameters, authenticated );
    }

    public void listResults( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, UUID s,
                             @Nullable List<String> parameters, boolean authenticated ) throws IOException
    {
        BackupDefinition backupDefinition = com.inet.maintenance.server.backup.BackupSettings.backupDefinitionForUUID(s);
        // An unknown definition gives a plain not-found response with no message, unlike the
        // empty-result case further down.
        if(backupDefinition == null) {
            ResponseWriter.notFound( res );
            return;
        }
        List<BackupJob> jobs = com.inet.maintenance.server.backup.BackupSettings.backupJobs();
        // The list is filtered in place and compared against the id the found definition reports,
        // so only jobs whose getDefinitionId equals it stay.
        jobs.removeIf( job -> !(job.getDefinitionId().equals( backupDefinition.getId() )) );
        if(jobs.isEmpty()) {
            // A known definition without any jobs still answers not found, here with a localised
            // message, instead of an empty array.
            ResponseWriter.notFound( res, InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.status.notfound" ));
            return;
        }

        List<BackupListResponse> list = jobs.stream()
                .map( job -> BackupListResponse.from( job ) )
                .collect( Collectors.toList() );
        ResponseWriter.json( res, list );
    }
}
