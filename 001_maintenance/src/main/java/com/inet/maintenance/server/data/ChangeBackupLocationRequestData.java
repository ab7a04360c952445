package com.inet.maintenance.server.data;

import com.inet.annotations.JsonData;

/**
 * Send the new backup location from the client to the server.
 */
@JsonData
public class ChangeBackupLocationRequestData
{
    private String path;

    /**
     * create a new ChangeBackupLocationRequestData
     */
    private ChangeBackupLocationRequestData()
    {
        // for JSON conversion
    }

    /**
     * @return the path
     */
    public String getPath()
    {
        return path;
    }
}
