package com.inet.maintenance.server.data.backup;

import com.inet.annotations.JsonData;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.server.backup.BackupTaskEntry;

import java.util.ArrayList;

/**
 * The response data with the backup settings
 * 
 *
 */
@JsonData
public class GetBackupSettingsResponseData
{

    private String error;

    private String location;

    private String defaultLocation;

    /**
     * All space values default to 0 when they are not set.
     */
    private long freeSpace;

    private long backupSpace;

    private long systemSpace;

    private ArrayList<String> additionalInformation;

    private ArrayList<BackupTaskEntry> tasks;

    /**
     * The restore job and status are written by setters only; this class has no getters for them.
     */
    private BackupJob restoreJob;

    private RestoreStatusData restoreStatus;

    /**
     * The default constructor
     */
    public GetBackupSettingsResponseData()
    {
    }

    /**
     * @param additionalInformation additional information to show in the backup view
     */
    public void setAdditionalInformation( ArrayList<String> additionalInformation )
    {
        this.additionalInformation = additionalInformation;
    }

    /**
     * @param location the current backup location
     */
    public void setLocation( String location )
    {
        this.location = location;
    }

    /**
     * @param defaultLocation the default backup location
     */
    public void setDefaultLocation( String defaultLocation )
    {
        this.defaultLocation = defaultLocation;
    }

    /**
     * @param freeSpace the free disk space in bytes
     */
    public void setFreeSpace( long freeSpace )
    {
        this.freeSpace = freeSpace;
    }

    /**
     * @param backupSpace the already taken backup space for this application
     */
    public void setBackupSpace( long backupSpace )
    {
        this.backupSpace = backupSpace;
    }

    /**
     * @param systemSpace the used system space
     */
    public void setSystemSpace( long systemSpace )
    {
        this.systemSpace = systemSpace;
    }

    /**
     * @param tasks the list of all available backup tasks
     */
    public void setTasks( ArrayList<BackupTaskEntry> tasks )
    {
        this.tasks = tasks;
    }

    /**
     * Set an error that should be displayed in the backup view
     * 
     * @param error the error that should be shown
     */
    public void setError( String error )
    {
        this.error = error;
    }

    /**
     * Set the current restore data that contains information for a running or last restore.
     * 
     * @param job the job for the current or last restore
     */
    public void setRestoreJob( BackupJob job )
    {
        this.restoreJob = job;
    }

    /**
     * Set the current restore status.
     * 
     * @param restoreStatus the current restore status
     */
    public void setRestoreStatus( RestoreStatusData restoreStatus )
    {
        this.restoreStatus = restoreStatus;
    }

    /**
     * @return the currently backup location
     */
    public String getLocation()
    {
        return location;
    }

    /**
     * @return the backup space
     */
    public long getBackupSpace()
    {
        return backupSpace;
    }

    /**
     * @return the free disk space
     */
    public long getFreeSpace()
    {
        return freeSpace;
    }

    /**
     * @return the used system space
     */
    public long getSystemSpace()
    {
        return systemSpace;
    }

    /**
     * @return the current error that should be shown in the backup view
     */
    public String getError()
    {
        return error;
    }
}
