package com.inet.maintenance.server.backup.webapi.model;

import com.inet.annotations.JsonData;
import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.maintenance.api.backup.BackupJob;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

/**
 * Entry of a backup list as delivered by the REST API
 */
@JsonData
@Schema( description = "Response data for a backup list entry" )
public class BackupListResponse {

    @Schema( description = "Unique identifier of the backup", example = "550e8400-e29b-41d4-a716-446655440000" )
    private String id;

    @Schema( description = "Name of the backup", example = "Weekly System Backup" )
    private String name;

    /**
     * Instances come only from the from factories.
     */
    private BackupListResponse() {
    }

    /**
     * Create an entry for a backup definition; a random id is used if the definition has none
     * @param definition the backup definition
     * @return the list entry
     */
    public static BackupListResponse from( BackupDefinition definition ) {
        BackupListResponse response = new BackupListResponse();
        if( definition.getId() == null ) {
            // A new random id is produced on every call, so the same id-less definition shows a
            // different id each time it is listed.
            response.id = UUID.randomUUID().toString();
        } else {
            response.id = definition.getId().toString();
        }
        response.name = definition.getName();
        return response;
    }

    /**
     * Create an entry for a backup job; a random id is used if the job has none
     * @param job the backup job
     * @return the list entry
     */
    public static BackupListResponse from( BackupJob job ) {
        BackupListResponse response = new BackupListResponse();
        if( job.getJobId() == null ) {
            // The same rule applies to jobs: an id-less job gets a new random id on every call,
            // and that id cannot be used in later requests.
            response.id = UUID.randomUUID().toString();
        } else {
            response.id = job.getJobId().toString();
        }
        response.name = job.getName();
        return response;
    }
}
