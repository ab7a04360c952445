/*
 * Web API endpoint that sends the files of one backup job, found by the UUID from the parent path.
 * coreServletHasToHandleRequest reports true only when a job exists for that UUID, and handle
 * repeats the lookup, answering 404 otherwise. The tasks to include come from a comma-separated
 * "tasks" query parameter, or from all of the job's task keys when it is absent.
 * BackupSettings.downloadBackup then writes the result to the response, and any failure is logged
 * and rethrown as a ClientMessageException.
 */
package com.inet.maintenance.server.backup.webapi.results;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Handler for downloading backup results.
 */
@Tag(name = "Backup", description = "Backup download operations")
public class DownloadBackupHandler extends RequestHandler.WithParentPathToken<Void, Void, UUID> {

    /**
     * Creates a new instance of the {@link DownloadBackupHandler}.
     */
    public DownloadBackupHandler() {
        super("download");
    }

    @Override
    public Boolean coreServletHasToHandleRequest(HttpServletRequest req, UUID uuid, List<String> subPath) {
        // The result is never null: true when a job exists for the UUID, false when the lookup
        // finds none.
        return BackupSettings.backupJobForUUID(uuid) != null;
    }

    @Override
    public String getHelpPageKey() {
        return "maintenance.backup.api.result.download";
    }

    @Operation(summary = "Download backup result",
               description = "Downloads the backup files for a specific backup job. Optionally filter by task keys.",
    responses = {
                @ApiResponse(responseCode = "200",
                             description = "Backup files downloaded successfully",
                             content = @Content(mediaType = "application/zip")),
                @ApiResponse(responseCode = "404",
                             description = "Backup job not found"),
                @ApiResponse(responseCode = "500",
                             description = "Error during backup download")
    }
    )
    @Override
    public Void handle(HttpServletRequest req, HttpServletResponse resp, @Nullable Void requestData, @Nullable UUID uuid, boolean openApiInfo) throws IOException {
        BackupJob job = BackupSettings.backupJobForUUID(uuid);
        if (job == null) {
            // A null uuid is reported with an empty string, so notFound never gets a null detail
            // text.
            ResponseWriter.notFound(resp, uuid == null ? "" : uuid.toString());
            return null;
        }

        List<String> tasks = null;
        String taskParam = req.getParameter("tasks");
        if (taskParam != null) {
            // split keeps inner empty entries but drops trailing ones, so "a,,b," gives [a, "",
            // b], and an empty parameter gives one empty entry. Entries are not trimmed, so "a, b"
            // yields " b". Arrays.asList returns a fixed-size list.
            tasks = Arrays.asList(taskParam.split(","));
        } else {
            // Without the parameter, every task key of the job is requested.
            tasks = job.getTaskKeys();
        }
        try {
            // downloadBackup is an instance method, so a fresh BackupSettings is created for each
            // request.
            BackupSettings backupSettings = new BackupSettings();
            backupSettings.downloadBackup(job, tasks, resp);
        } catch (Throwable e) {
            InetMaintenanceServerPlugin.LOGGER.error(e);
            throw new ClientMessageException(e.getMessage());
        }
        return null;
    }
}
