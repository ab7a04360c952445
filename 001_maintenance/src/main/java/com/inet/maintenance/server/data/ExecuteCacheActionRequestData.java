package com.inet.maintenance.server.data;

import com.inet.annotations.JsonData;

/**
 * Data to execute cache files.
 * 
 */
@JsonData
public class ExecuteCacheActionRequestData
{

    /**
     * The identifier of the cache entry the action runs on.
     */
    private String id;

    /**
     * @return the cache entry identifier.
     */
    public String getId()
    {
        return id;
    }

}
