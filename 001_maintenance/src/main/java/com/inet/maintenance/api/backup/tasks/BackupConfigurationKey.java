package com.inet.maintenance.api.backup.tasks;

import com.inet.annotations.InternalApi;

import java.util.Set;

/**
 * Interface to store specific configurations that should be backed up
 */
@InternalApi
public interface BackupConfigurationKey
{

    /**
     * Returns the configuration keys whose values are included in a backup.
     */
    Set<String> getKeysToBackup();
}
