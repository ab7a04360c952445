package com.inet.maintenance.server.data.backup;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * The response data with the backup jobs
 * 
 *
 */
@JsonData
public class GetBackupJobsResponseData
{

    /**
     * The list starts empty rather than null, but setJobs can still replace it with null.
     */
    private ArrayList<BackupJobDefinition> jobs = new ArrayList<>();

    /**
     * The default constructor
     */
    public GetBackupJobsResponseData()
    {
    }

    /**
     * @param jobs the list of jobs. If theres no backup in progress this list is empty
     */
    public void setJobs( ArrayList<BackupJobDefinition> jobs )
    {
        this.jobs = jobs;
    }

    /**
     * @return a list of all currently active backups. If theres no backup in progress this list is empty
     */
    public ArrayList<BackupJobDefinition> getJobs()
    {
        return jobs;
    }
}
