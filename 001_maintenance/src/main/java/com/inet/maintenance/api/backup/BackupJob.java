package com.inet.maintenance.api.backup;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * The object is used to contain all readable information about a BackupJob.
 */
@JsonData
public class BackupJob {

    /**
     * The app name and version used for the backup job.
     */
    private String appNameAndVersion;

    /**
     * The job id of the backup job.
     */
    private String jobid;

    /**
     * The definition of the backup.
     */
    private String definitionid;

    /**
     * Name if backup job.
     */
    private String name;

    /**
     * Created timestamp.
     */
    private long created;

    /**
     * Order the log should be displayed.
     */
    private List<@Nonnull String> taskKeys;

    /**
     * Get the app name and version used during the backup run.
     * @return the app name and version
     */
    public String getAppNameAndVersion() {
        return appNameAndVersion;
    }

    /**
     * Set the app name and version used during the backup run.
     * @param appNameAndVersion the app name and version
     */
    public void setAppNameAndVersion(String appNameAndVersion) {
        this.appNameAndVersion = appNameAndVersion;
    }

    /**
     * The uuid of the job.
     * @return the job id
     */
    public UUID getJobId() {
        // The ID is kept as a string for JSON. A missing or malformed value yields null instead of
        // an exception.
        try {
            return UUID.fromString(jobid);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Set the uuid of the job.
     * @param jobid the job id
     */
    public void setJobId(UUID jobid) {
        // Passing null clears the stored ID.
        this.jobid = jobid == null ? null : jobid.toString();
    }

    /**
     * Creation time of the job
     * @return the creation time
     */
    public long getCreated() {
        // Stays 0 until set.
        return created;
    }

    /**
     * Creation time of the job
     * @param created the creation time
     */
    public void setCreated(long created) {
        this.created = created;
    }

    /**
     * 
     * Get the UUID of the definitionid
     * @return UUID value
     */
    public UUID getDefinitionId() {
        // Same rule as getJobId: missing or malformed text gives null.
        try {
            return UUID.fromString(definitionid);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /**
     * 
     * Set the UUID of the definitionid
     * @param id UUID value to set
     */
    public void setDefinitionId(UUID id) {
        this.definitionid = id == null ? null : id.toString();
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return A list of backup task keys
     */
    public List<@Nonnull String> getTaskKeys() {
        // Returns the stored list itself, not a copy, so changes made through it alter this job.
        return taskKeys;
    }

    /**
     * @param taskKeys A list of backup task keys
     */
    public void setTaskKeys(List<@Nonnull String> taskKeys) {
        // Stores the given list reference without copying. Its order is the order in which the
        // logs are displayed.
        this.taskKeys = taskKeys;
    }

    /**
     * @param runningStatus the backup/restore running status to get the progress of the backup job (optional)
     */
    public void setRunningStatus(BackupRunningStatus runningStatus) {
        this.runningStatus = runningStatus;
    }

    /**
     * @return the backup/restore running status to get the progress of the backup job (optional)
     */
    public BackupRunningStatus getRunningStatus() {
        return runningStatus;
    }

    /**
     * @param contentInformation set the backup content information
     */
    public void setContentInformation(BackupContentInformation contentInformation) {
        this.contentInformation = contentInformation;
    }

    /**
     * @return the backup content information
     */
    public BackupContentInformation getContentInformation() {
        return contentInformation;
    }

    /**
     * Get the task manifest for the backup job (optional). Contains information about the status of each backup
     * task (success or failure).
     * 
     * @return the task manifest or null if not available
     */
    public BackupTaskManifest getTaskManifest() {
        return this.taskManifest;
    }

    /**
     * Sets a manifest for the backup job
     * @param taskManifest the task manifest to be set
     */
    public void setTaskManifest(BackupTaskManifest taskManifest) {
        this.taskManifest = taskManifest;
    }

    /**
     * These three are optional and stay null unless set.
     */
    private BackupRunningStatus runningStatus;
    private BackupContentInformation contentInformation;
    private BackupTaskManifest taskManifest;

}
