package com.inet.maintenance.server.data.backup;

import com.inet.annotations.JsonData;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTaskManifest;

import java.util.List;
import java.util.UUID;

/**
 * A server/client data object to transfer the backup configuration of a job or restore action.
 * 
 *
 */
@JsonData
public class BackupJobDefinition
{
    private String appNameAndVersion;

    private String jobid;

    private String definitionid;

    private String name;

    private long created;

    private List<String> taskKeys;

    private BackupRunningStatus runningStatus;

    private BackupContentInformation contentInformation;

    private BackupTaskManifest taskManifest;

    private boolean versionMatched;

    /**
     * @return the appNameAndVersion
     */
    public String getAppNameAndVersion()
    {
        return appNameAndVersion;
    }

    /**
     * @param appNameAndVersion the appNameAndVersion to set
     */
    public void setAppNameAndVersion( String appNameAndVersion )
    {
        this.appNameAndVersion = appNameAndVersion;
    }

    /**
     * @return the job id
     */
    public UUID getJobId()
    {
        try
        {
            // A null or malformed stored id gives null instead of throwing.
            return UUID.fromString( jobid );
        }
        catch( IllegalArgumentException | NullPointerException e )
        {
            return null;
        }
    }

    /**
     * @param jobid the job id to set
     */
    public void setJobId( UUID jobid )
    {
        // The id is stored as a string; a null UUID stays null, and getJobId then returns null.
        this.jobid = jobid == null ? null : jobid.toString();
    }

    /**
     * @return the created
     */
    public long getCreated()
    {
        return created;
    }

    /**
     * @param created the created to set
     */
    public void setCreated( long created )
    {
        this.created = created;
    }

    /**
     * @return the definitionid
     */
    public UUID getDefinitionId()
    {
        try
        {
            // A null or malformed stored id gives null instead of throwing.
            return UUID.fromString( definitionid );
        }
        catch( IllegalArgumentException | NullPointerException e )
        {
            return null;
        }
    }

    /**
     * @param uuid the definitionid to set
     */
    public void setDefinitionId( UUID uuid )
    {
        // The id is stored as a string, and null stays null.
        this.definitionid = uuid == null ? null : uuid.toString();
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * @return the taskKeys
     */
    public List<String> getTaskKeys()
    {
        return taskKeys;
    }

    /**
     * @param taskKeys the taskKeys to set
     */
    public void setTaskKeys( List<String> taskKeys )
    {
        this.taskKeys = taskKeys;
    }

    /**
     * @return the runningStatus
     */
    public BackupRunningStatus getRunningStatus()
    {
        return runningStatus;
    }

    /**
     * @param runningStatus the runningStatus to set
     */
    public void setRunningStatus( BackupRunningStatus runningStatus )
    {
        this.runningStatus = runningStatus;
    }

    /**
     * @return the contentInformation
     */
    public BackupContentInformation getContentInformation()
    {
        return contentInformation;
    }

    /**
     * @param contentInformation the contentInformation to set
     */
    public void setContentInformation( BackupContentInformation contentInformation )
    {
        this.contentInformation = contentInformation;
    }

    public BackupTaskManifest getTaskManifest()
    {
        // The stored manifest is cloned on the way out, so callers cannot change this object's
        // copy.
        return taskManifest == null ? null : taskManifest.clone();
    }

    public void setTaskManifest( BackupTaskManifest taskManifest )
    {
        // The manifest is cloned on the way in, so later changes by the caller do not affect this
        // object.
        this.taskManifest = taskManifest == null ? null : taskManifest.clone();
    }

    public boolean isVersionMatched()
    {
        return versionMatched;
    }

    public void setVersionMatched( boolean versionMatched )
    {
        this.versionMatched = versionMatched;
    }

}
