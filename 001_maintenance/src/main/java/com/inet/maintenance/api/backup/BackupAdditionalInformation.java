package com.inet.maintenance.api.backup;

import com.inet.annotations.InternalApi;

/**
 * This interface should be implemented alongside with {@link BackupTask}
 * to get additional information from the backup to show the user additional information.
 * 
 */
@InternalApi
public interface BackupAdditionalInformation {

    /**
     * Generates additional information as a serialized JSON string.
     * Return null if no information is required
     * 
     * @return additional information as a serialized JSON string or null
     */
    String getAdditionalInformation();

}
