package com.inet.maintenance.api.backup;

import com.inet.annotations.JsonData;

/**
 * Describes the completion status of a backup task for the purpose of reporting.
 */
@JsonData
public enum BackupTaskCompletionStatus {
    /**
     * Everything seems to be fine
     */
    SUCCESS,
    /**
     * This backup task failed
     */
    FAILED,
    /**
     * This backup task produced no useable output, but did not fail. It therefore probably ran successfully, but did nothing or no restore was necessary.
     */
    INFERRED_SUCCESS,
    /**
     * State can only be unknown for legacy backups that lack the necessary status information
     */
    UNKNOWN
}
