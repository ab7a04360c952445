package com.inet.maintenance.server.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The request data to process a backup restore.
 * 
 */
@JsonData
public class RestoreJobDataRequestData
{

    private String id;

    private ArrayList<String> tasks;

    /**
     * Each confirm flag defaults to false when the JSON omits it, so the user must opt in to each
     * risk.
     */
    private boolean confirmSafetyBackupFailure;

    private boolean confirmLowStorage;

    private boolean confirmDegradedStaging;

    private boolean withoutSafetyBackup;

    /**
     * The reason that goes with running without a safety backup.
     */
    private String confirmationReason;

    /**
     * @return the restore plan id.
     */
    public UUID getId()
    {
        try
        {
            // A missing or malformed id gives null instead of an exception, so callers must check
            // for null.
            return UUID.fromString( id );
        }
        catch( IllegalArgumentException | NullPointerException e )
        {
            return null;
        }
    }

    /**
     * @return the list with all task keys that should be restored.
     */
    public ArrayList<String> getTasks()
    {
        return tasks;
    }

    /**
     * @return true when the user explicitly allows running without a safety backup after a failed safety backup.
     */
    public boolean isConfirmSafetyBackupFailure()
    {
        return confirmSafetyBackupFailure;
    }

    /**
     * @return true when the user explicitly accepts low-storage risks.
     */
    public boolean isConfirmLowStorage()
    {
        return confirmLowStorage;
    }

    /**
     * @return true when the user explicitly accepts degraded staging.
     */
    public boolean isConfirmDegradedStaging()
    {
        return confirmDegradedStaging;
    }

    /**
     * @return true when the selected restore runs without a safety backup.
     */
    public boolean isWithoutSafetyBackup()
    {
        return withoutSafetyBackup;
    }

    /**
     * @return the configured reason for running without a safety backup.
     */
    public String getConfirmationReason()
    {
        return confirmationReason;
    }
}
