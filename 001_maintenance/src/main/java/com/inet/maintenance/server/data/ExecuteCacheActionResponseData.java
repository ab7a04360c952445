package com.inet.maintenance.server.data;

import com.inet.annotations.JsonData;

/**
 * The response data for executing a cache action
 * 
 */
@JsonData
public class ExecuteCacheActionResponseData
{

    /**
     * There is no getter, so this field is only read through JSON serialization.
     */
    private String resultMessage;

    /**
     * The constructor to create new instances of {@link ExecuteCacheActionResponseData}
     * 
     * @param resultMessage the message to display in a dialog in the browser
     */
    public ExecuteCacheActionResponseData( String resultMessage )
    {
        super();
        this.resultMessage = resultMessage;
    }

}
