package com.inet.maintenance.server.data;

import com.inet.annotations.JsonData;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.server.backup.BackupTaskEntry;

import java.util.ArrayList;

/**
 * Transmit the backup settings to the client.
 */
@JsonData
public class GetBackupSettingsResponseData
{

    /**
     * Null unless set; when present, it carries the error for the client to show.
     */
    private String error;

    private String location;

    private String defaultLocation;

    /**
     * Free, backup and system space are longs in one unit chosen by the caller; all three default
     * to 0 when unset.
     */
    private long freeSpace;

    private long backupSpace;

    private long systemSpace;

    private ArrayList<BackupTaskEntry> tasks;

    private ArrayList<String> additionalInformation;
    
    /**
     * Null unless a restore job is set.
     */
    private BackupJob restoreJob;

    /**
     * @param additionalInformation the additionalInformation to set
     */
    public void setAdditionalInformation( ArrayList<String> additionalInformation )
    {
        this.additionalInformation = additionalInformation;
    }

    /**
     * @param location the location to set
     */
    public void setLocation( String location )
    {
        this.location = location;
    }

    /**
     * @param defaultLocation the defaultLocation to set
     */
    public void setDefaultLocation( String defaultLocation )
    {
        this.defaultLocation = defaultLocation;
    }

    /**
     * @param freeSpace the freeSpace to set
     */
    public void setFreeSpace( long freeSpace )
    {
        this.freeSpace = freeSpace;
    }

    /**
     * @param backupSpace the backupSpace to set
     */
    public void setBackupSpace( long backupSpace )
    {
        this.backupSpace = backupSpace;
    }

    /**
     * @param systemSpace the systemSpace to set
     */
    public void setSystemSpace( long systemSpace )
    {
        this.systemSpace = systemSpace;
    }

    /**
     * @param tasks the tasks to set
     */
    public void setTasks( ArrayList<BackupTaskEntry> tasks )
    {
        this.tasks = tasks;
    }

    /**
     * @param error the error to set
     */
    public void setError( String error )
    {
        this.error = error;
    }

    /**
     * @param restoreJob the restoreJob to set
     */
    public void setRestoreJob( BackupJob restoreJob )
    {
        this.restoreJob = restoreJob;
    }

    /**
     * @return the location
     */
    public String getLocation()
    {
        return location;
    }

    /**
     * @return the backupSpace
     */
    public long getBackupSpace()
    {
        return backupSpace;
    }

    /**
     * @return the freeSpace
     */
    public long getFreeSpace()
    {
        return freeSpace;
    }

    /**
     * @return the systemSpace
     */
    public long getSystemSpace()
    {
        return systemSpace;
    }

    /**
     * @return the error
     */
    public String getError()
    {
        return error;
    }


}
