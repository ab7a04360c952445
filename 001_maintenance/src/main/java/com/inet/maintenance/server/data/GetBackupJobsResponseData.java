package com.inet.maintenance.server.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Transmit the backup job definitions to the client.
 */
@JsonData
public class GetBackupJobsResponseData
{

    /**
     * Starts as an empty list so the client gets [] when nothing is set; setJobs may still replace
     * it with null.
     */
    private ArrayList<BackupJobDefinition> jobs = new ArrayList<>();

    /**
     * @param jobs the jobs to set
     */
    public void setJobs( ArrayList<BackupJobDefinition> jobs )
    {
        this.jobs = jobs;
    }

    /**
     * @return the jobs
     */
    public ArrayList<BackupJobDefinition> getJobs()
    {
        return jobs;
    }
}
