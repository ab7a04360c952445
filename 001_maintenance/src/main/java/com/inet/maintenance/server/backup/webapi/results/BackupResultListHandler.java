/*
 * Answers requests on the results path with every backup job, each mapped to a BackupListResponse.
 * Unlike the per-definition handler, it returns the list instead of writing it, and requests below
 * the path go to a BackupJobHandler.
 */
package com.inet.maintenance.server.backup.webapi.results;

import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.backup.webapi.model.BackupListResponse;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * This handler allows to load all backup results.
 */
public class BackupResultListHandler extends RequestHandler.WithParentPathToken<Void, List<BackupListResponse>, UUID>
{

    /**
     * Creates the handler for the results path.
     */
    public BackupResultListHandler()
    {
        super( "results" );
        setGenericRequestHandler( new BackupJobHandler() );
    }

    @Override
    public String getHelpPageKey()
    {
        return "maintenance.backup.api.resultlist";
    }

    public List<BackupListResponse> listResults( HttpServletRequest request, HttpServletResponse response, @Nullable Void pathParameter, @Nullable UUID definitionId,
                                          boolean callFromGeneric )
                    throws IOException
    {
        // The definitionId parameter is never read, so all jobs are listed whatever the parent
        // path holds; with no jobs the result is an empty list, not a not found reply.
        return BackupSettings.backupJobs().stream().map( BackupListResponse::from ).collect( Collectors.toList() );
    }

    @Override
    public List<BackupListResponse> handle( HttpServletRequest request, HttpServletResponse response, @Nullable Void pathParameter, @Nullable UUID parentPath,
                          boolean callFromGeneric )
                    throws IOException
    {
        // Relies on the framework to write the returned list to the response.
        return listResults( request, response, pathParameter, parentPath, callFromGeneric );
    }

}
