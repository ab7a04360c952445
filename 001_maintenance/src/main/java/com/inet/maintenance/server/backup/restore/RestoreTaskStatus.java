package com.inet.maintenance.server.backup.restore;

/**
 * Status of one task in a restore plan.
 */
public enum RestoreTaskStatus {
    /** The task has not run yet. */
    PENDING,
    /** The task was started and has no result yet. */
    RUNNING,
    /** The task restored its data. */
    SUCCESS,
    /** The task failed; it runs again only after an approved retry. */
    FAILED,
    /** The task was left out on purpose, with a reason. */
    SKIPPED;

    /**
     * Whether the task has a result.
     *
     * @return true for SUCCESS, FAILED and SKIPPED
     */
    public boolean isTerminal() {
        // RUNNING is not terminal: a task left RUNNING has no result yet. FAILED is terminal even
        // though an approved retry can run it again.
        return this == SUCCESS || this == FAILED || this == SKIPPED;
    }
}
