package com.inet.maintenance.api.backup;

import com.inet.annotations.InternalApi;

import java.util.Set;

/**
 * Implement this to veto against a property to prevent it from backing up
 */
@InternalApi
public interface ConfigurationBackupVeto {

    /**
     * @return A set of properties that should not be backed up
     */
    Set<String> getVetoProperties();

}
