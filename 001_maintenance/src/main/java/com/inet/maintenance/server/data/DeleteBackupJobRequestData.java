package com.inet.maintenance.server.data;

import com.inet.annotations.JsonData;

/**
 * Data received from the client for delete a job by its id.
 */
@JsonData
public class DeleteBackupJobRequestData
{
    private String id;

    /**
     * @return the jobid
     */
    public String getId()
    {
        return id;
    }

}
