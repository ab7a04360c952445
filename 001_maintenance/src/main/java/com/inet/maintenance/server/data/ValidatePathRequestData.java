package com.inet.maintenance.server.data;

import com.inet.annotations.JsonData;

/**
 * The request data to validate a path
 * 
 */
@JsonData
public class ValidatePathRequestData
{

    /**
     * The standard constructor, it should only be used by json data.
     */
    private ValidatePathRequestData()
    {

    }

    /**
     * Filled only from the JSON request.
     */
    private String path;

    /**
     * @return returns the path that should be checked.
     */
    public String getPath()
    {
        return path;
    }

}
