/*
 * Returns the configuration that maintenance code should act on, preferring the recovery
 * configuration when one is named and falling back to the current configuration otherwise.
 */
package com.inet.maintenance.api;

import com.inet.annotations.InternalApi;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

/**
 * Helper for several general actions
 */
@InternalApi
public class MaintenanceHelper {

    public static final String USER_BACKUP_RESTORE_SIGNAL = "usersandgroups/userbackupfrombefore254restored";

    /**
     * Get the current used configuration.
     * 
     * @return the configuration
     */
    public static Configuration getCurrentConfiguration() {
        Configuration configuration = null;
        ConfigurationManager instance = ConfigurationManager.getInstance();
        String recoveryConfiguration = ConfigurationManager.getRecoveryConfiguration();
        if (recoveryConfiguration != null) {
            configuration = instance.get(recoveryConfiguration);
        }
        // Also reached when a recovery name is set but get returns null for it, so an unknown
        // recovery name silently yields the current configuration.
        if (configuration == null) {
            configuration = instance.getCurrent();
        }
        return configuration;
    }

}
