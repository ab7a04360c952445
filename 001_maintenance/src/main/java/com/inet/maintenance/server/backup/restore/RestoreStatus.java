package com.inet.maintenance.server.backup.restore;

/**
 * Status of a persisted restore plan.
 */
public enum RestoreStatus {
    /** The plan is saved, but no worker has started it yet. */
    CREATED,
    /** A worker runs the plan, or the plan waits for an expected restart. */
    RUNNING,
    /** The plan stopped with a reason and waits for the operator. */
    PAUSED,
    /** Every selected task reached a final result without failure. */
    COMPLETED,
    /** The operator or the startup recovery discarded the plan. */
    ABANDONED;

    /**
     * Whether the plan has ended; a terminal plan is never run again.
     *
     * @return true for COMPLETED and ABANDONED
     */
    public boolean isTerminal() {
        // PAUSED and RUNNING are not terminal, so such a plan stays open and may run again.
        return this == COMPLETED || this == ABANDONED;
    }
}
