package com.inet.maintenance.server.backup.restore;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.veto.VetoPower;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

/**
 * Vetoes the modules of the server that can be blocked while a restore is running, so that nobody
 * works with data that the restore replaces. A paused, finished or abandoned restore does not veto.
 *
 * <p>Once a running restore is seen, the veto is kept without reading the plan again until the
 * coordinator reports a change of state through {@link #releaseFor(RestoreCoordinator)}.
 */
public class RestoreVetoGuard implements VetoPower {

    private static final Logger LOG = LogManager.getLogger("Maintenance");

    private static final String VETO_MESSAGE =
        "A backup restore is running; the server is in maintenance mode until the restore has finished";

    /**
     * Guards are added in the constructor and never removed here. The copy-on-write list lets
     * releaseFor iterate without a lock while new guards register.
     */
    private static final List<RestoreVetoGuard> GUARDS = new CopyOnWriteArrayList<>();

    private final RestoreCoordinator coordinator;

    /**
     * Null means that the next query reads the restore state again. It is accessed only under the
     * monitor of this guard.
     */
    private String activeVeto;

    /**
     * Creates the guard of a coordinator.
     *
     * @param coordinator the coordinator whose restore is guarded
     */
    public RestoreVetoGuard(RestoreCoordinator coordinator) {
        this.coordinator = coordinator;
        GUARDS.add(this);
    }

    /**
     * Returns the veto while a restore is running.
     *
     * @return the reason of the veto, or null if there is no running restore
     */
    @Override
    @Nullable
    public synchronized String getVetoMessage() {
        if (activeVeto == null) {
            try {
                if (isRestoreRunning()) {
                    activeVeto = VETO_MESSAGE;
                }
            } catch (IOException | RuntimeException e) {
                // As for the coordinator, a restore state that cannot be read counts as active.
                // This veto is not kept, so it ends as soon as the state can be read again.
                LOG.error("Could not read the restore state for the veto", e);
                return VETO_MESSAGE;
            }
        }
        // Once set, the veto stays until releaseFor is called, even if the plan has ended since.
        return activeVeto;
    }

    /**
     * Drops the kept veto of the guards of the given coordinator, so that their next query reads the
     * state of the restore again. Called whenever a restore pauses, ends or is found idle. Never
     * throws; a coordinator without a guard is ignored.
     *
     * @param coordinator the coordinator whose state changed
     */
    public static void releaseFor(RestoreCoordinator coordinator) {
        for (RestoreVetoGuard guard : GUARDS) {
            // Coordinators are compared by identity, not equals.
            if (guard.coordinator == coordinator) {
                // release is synchronized, so it waits for a running getVetoMessage of this guard.
                guard.release();
            }
        }
    }

    private synchronized void release() {
        activeVeto = null;
    }

    private boolean isRestoreRunning() throws IOException {
        // Without an active restore the plan is never read.
        if (!coordinator.hasActiveRestore()) {
            return false;
        }
        Optional<RestorePlan> plan = coordinator.currentPlan();
        // After a restart the coordinator may not have opened the workspace yet, so the plan is
        // read through the durable pointer.
        if (plan.isEmpty() && RestorePlanStore.findActiveWorkspace().isPresent()) {
            plan = new RestorePlanStore().load();
        }
        // CREATED and PAUSED plans, and a missing plan, do not veto.
        return plan.isPresent() && plan.get().getStatus() == RestoreStatus.RUNNING;
    }
}
