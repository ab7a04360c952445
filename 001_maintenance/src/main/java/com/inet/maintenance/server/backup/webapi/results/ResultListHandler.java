/*
 * Builds the global results list from every backup job, with no filter by definition, and maps
 * each job to a BackupListResponse before writing the list as JSON. Requests for one job id go on
 * to the attached ResultInfoHandler, which converts the id text to a UUID and answers for that
 * job.
 */
package com.inet.maintenance.server.backup.webapi.results;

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

/**
 * Handles requests for result of the jobs that should be displayed. This handler returns the results for all
 * backup definitions.
 */
public class ResultListHandler extends RequestHandlerGenericBase<Void, UUID> {

    public ResultListHandler() {
        super("results");
        // The same ResultInfoHandler type is attached under a definition's results, so single-job
        // paths behave the same in both places.
        setGenericRequestHandler( new ResultInfoHandler() );
    }

    @Override
    public String getHelpPageKey()
    {
        return "maintenance.backup.api.resultlist";
    }

    public void listResults( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, Void s,
            @Nullable List<String> parameters, boolean authenticated ) throws IOException {
        // When there are no jobs the result is an empty JSON array, whereas the per-definition
        // list answers not found in that case.
        List<BackupListResponse> list = com.inet.maintenance.server.backup.BackupSettings.backupJobs()
                .stream()
                .map( job -> BackupListResponse.from( job ) )
                .collect( Collectors.toList() );
        ResponseWriter.json( res, list );
    }

    @Override
    public void handle( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, Void s,
                        @Nullable List<String> parameters, boolean authenticated ) throws IOException {
        // Only delegates; the Void argument is passed through unused.
        listResults( req, res, s, parameters, authenticated );
    }
}
