package com.inet.maintenance.server.data.backup;

import com.inet.annotations.JsonData;

import java.util.UUID;

/**
 * The request data that targets a backup job by its identifier
 * 
 *
 */
@JsonData
public class BackupJobUUIDRequestData
{

    private String id;

    /**
     * @return the identifier of the targeted job.
     */
    public UUID getId()
    {
        try
        {
            // A missing or malformed id gives null, so handlers must check for null.
            return UUID.fromString( id );
        }
        catch( IllegalArgumentException | NullPointerException e )
        {
            return null;
        }
    }

}
