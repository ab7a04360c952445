/*
 * Answers a request for one backup job, taking its UUID from the path text and writing the whole
 * BackupJob as JSON. typeFor and toUuid turn the segment into a UUID first. getResult then looks
 * the job up and writes either the job or a not-found response. A ResultDownloadHandler child is
 * registered for the download path below the job id.
 */
package com.inet.maintenance.server.backup.webapi.results;

import com.inet.maintenance.api.backup.BackupJob;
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
 * Handles requests for the result of a single backup job. The job is identified by its JobId.
 */
public class ResultInfoHandler extends GenericInfoHandler<UUID> {

    /**
     * Default constructor
     */
    public ResultInfoHandler() {
        super("jobid");
        // The download child receives the same job UUID that typeFor produces for this handler.
        registerRequestHandler( new ResultDownloadHandler() );
    }

    @Override
    public UUID typeFor( String s )
    {
        return toUuid( s );
    }

    /**
     * Valid UUID text is parsed as it is; any other text, for example "latest", becomes the
     * name-based UUID of its bytes in the default charset, so the same text always maps to the
     * same UUID.
     */
    public UUID toUuid(String uuid) {
        try {
            return UUID.fromString( uuid );
        } catch (IllegalArgumentException | NullPointerException e) {
            // strings that are no valid UUID are mapped to a name based UUID
            return UUID.nameUUIDFromBytes( uuid.getBytes() );
        }
    }

    @Override
    public String getHelpPageKey()
    {
        return "maintenance.backup.api.result";
    }

    public void getResult( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, UUID jobId,
            @Nullable List<String> parameters, boolean authenticated ) throws IOException {
        BackupJob job = com.inet.maintenance.server.backup.BackupSettings.backupJobForUUID(jobId);
        if(job == null) {
            // The message carries the converted UUID, so for text that was not a UUID it shows the
            // derived name-based value rather than the text that was sent.
            ResponseWriter.notFound( res, jobId.toString() );
            return;
        }
        // The full job object is serialized, unlike the lists, which send only BackupListResponse
        // summaries.
        ResponseWriter.json( res, job );
    }

    @Override
    public void handle( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, UUID s,
                        @Nullable List<String> parameters, boolean authenticated ) throws IOException {
        getResult( req, res, s, parameters, authenticated );
    }
}
