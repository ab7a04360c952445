package com.inet.maintenance.server.backup.restore;

/**
 * Phases of a restore in the order in which they run.
 */
public enum RestorePhase {
    /** Checks before anything is changed. */
    PREFLIGHT,
    /** Restore of the configuration, followed by a restart. */
    CONFIG,
    /** Tasks that must run before the setup. */
    PRE_SETUP_SPECIAL,
    /** Waits for the setup extension. */
    SETUP,
    /** Restore of the users and groups. */
    USERS,
    /** Restore of all other tasks. */
    STANDARD,
    /** Restore of the backup settings. */
    BACKUP_SETTINGS,
    /** Final validation, or the request for the final restart. */
    FINALIZATION,
    /** Final validation after the final restart. */
    FINAL_RESTART;

    /**
     * Whether restore tasks can be queued in this phase.
     *
     * @return true for CONFIG, PRE_SETUP_SPECIAL, USERS, STANDARD and BACKUP_SETTINGS
     */
    public boolean isTaskPhase() {
        return this == CONFIG || this == PRE_SETUP_SPECIAL || this == USERS || this == STANDARD
            || this == BACKUP_SETTINGS;
    }
}
