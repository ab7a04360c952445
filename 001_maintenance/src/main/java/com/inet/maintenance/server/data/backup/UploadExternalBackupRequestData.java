package com.inet.maintenance.server.data.backup;

import com.inet.annotations.JsonData;

/**
 * The request data to upload an external backup.
 * 
 *
 */
@JsonData
public class UploadExternalBackupRequestData
{

    /**
     * Filled only from the JSON request.
     */
    private String backupLocation;

    /**
     * Get the location of the backup file to upload to the backup destination.
     * 
     * @return the backup file location.
     */
    public String getBackupLocation()
    {
        return backupLocation;
    }
}
