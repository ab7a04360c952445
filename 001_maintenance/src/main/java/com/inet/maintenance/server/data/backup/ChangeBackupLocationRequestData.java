package com.inet.maintenance.server.data.backup;

import com.inet.annotations.JsonData;

/**
 * The request data to change the backup location
 * 
 *
 */
@JsonData
public class ChangeBackupLocationRequestData
{

    /**
     * Filled only from the JSON request.
     */
    private String path;

    /**
     * The default constructor, it should only be used by json data.
     */
    private ChangeBackupLocationRequestData()
    {

    }

    /**
     * @return the path that was selected by the user
     */
    public String getPath()
    {
        return path;
    }
}
