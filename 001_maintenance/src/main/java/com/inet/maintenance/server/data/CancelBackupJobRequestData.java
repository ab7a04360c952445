package com.inet.maintenance.server.data;

import com.inet.annotations.JsonData;

/**
 * Data received from the client for cancel a job by its id.
 */
@JsonData
public class CancelBackupJobRequestData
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
