package com.inet.maintenance.server.data;

import com.inet.annotations.JsonData;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupRunningStatus;

import java.util.ArrayList;

/**
 * Serverbased definition of a BackupJob including the tasks and general information about the creation of the backup.
 */
@JsonData
public class BackupJobDefinition
{
    /**
     * Records the application that created the backup, so a restore can be checked against the
     * running version.
     */
    private String appNameAndVersion;

    private String jobid;

    private String definitionid;

    private String name;

    /**
     * The creation time as a long; its unit is set by the caller.
     */
    private long created;

    /**
     * The keys of the tasks in this backup, matching BackupTask.getKey(), for example
     * general.usersettings.
     */
    private ArrayList<String> taskKeys;

    private BackupRunningStatus runningStatus;

    private BackupContentInformation contentInformation;

    /**
     * Written only through the setter and read only through JSON serialization.
     */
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
     * @return the jobid
     */
    public String getJobid()
    {
        return jobid;
    }

    /**
     * @param jobid the jobid to set
     */
    public void setJobid( String jobid )
    {
        this.jobid = jobid;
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
    public String getDefinitionid()
    {
        return definitionid;
    }

    /**
     * @param definitionid the definitionid to set
     */
    public void setDefinitionid( String definitionid )
    {
        this.definitionid = definitionid;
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
    public ArrayList<String> getTaskKeys()
    {
        return taskKeys;
    }

    /**
     * @param taskKeys the taskKeys to set
     */
    public void setTaskKeys( ArrayList<String> taskKeys )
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

    /**
     * @param versionMatched the versionMatched to set
     */
    public void setVersionMatched( boolean versionMatched )
    {
        this.versionMatched = versionMatched;
    }

}
