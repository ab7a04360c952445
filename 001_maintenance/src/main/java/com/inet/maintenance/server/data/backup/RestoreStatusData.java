/*
 * Turns a persisted RestorePlan into data the browser can read, in one of two forms. The first is
 * a compact status object whose fields are filled only by the static factory, so it carries no
 * setters. The second is a legacy BackupJob that older backup views read. That legacy form maps
 * the plan's status onto waiting, running and finished flags and its task results onto per-task
 * progress and error entries. Both forms read the plan once and copy its lists into new
 * containers.
 */
package com.inet.maintenance.server.data.backup;

import com.inet.annotations.JsonData;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.server.backup.restore.RestorePlan;
import com.inet.maintenance.server.backup.restore.RestoreStatus;
import com.inet.maintenance.server.backup.restore.RestoreTaskResult;
import com.inet.maintenance.server.backup.restore.RestoreTaskStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The server/client data object to transfer the state of a restore.
 * It also includes a legacy representation of the restore.
 * 
 */
@JsonData
public final class RestoreStatusData
{

    private String restoreId;

    private RestoreStatus status;

    private String phase;

    private boolean expectedRestart;

    private long updatedAt;

    private String pauseReason;

    private String terminalReason;

    /**
     * Starts empty so a default-constructed instance serialises an empty list; the factory
     * replaces it with a copy of the plan's warnings.
     */
    private ArrayList<String> warnings = new ArrayList<>();

    /**
     * Create transport data for a persistent restore plan.
     */
    public static RestoreStatusData from( RestorePlan plan )
    {
        RestoreStatusData data = new RestoreStatusData();
        // The restart flag is only passed on while the plan is RUNNING, so a plan in any other
        // status reports false even if its own flag is still set.
        boolean exposeExpectedRestart = plan.getStatus() == RestoreStatus.RUNNING && plan.isExpectedRestart();
        data.restoreId = plan.getRestoreId();
        data.status = plan.getStatus();
        // Sends the phase as its enum constant name, or null when the plan has no current phase.
        data.phase = plan.getCurrentPhase() == null ? null : plan.getCurrentPhase().name();
        data.expectedRestart = exposeExpectedRestart;
        data.updatedAt = plan.getUpdatedAt();
        data.pauseReason = plan.getPauseReason();
        data.terminalReason = plan.getTerminalReason();
        data.warnings = new ArrayList<>( plan.getWarnings() );
        return data;
    }

    /**
     * Convert a persistent restore plan into the legacy restore job representation.
     */
    public static BackupJob asLegacyRestoreJob( RestorePlan plan )
    {
        BackupJob restoreJob = new BackupJob();
        restoreJob.setName( "Restore " + plan.getRestoreId() ); //$NON-NLS-1$
        restoreJob.setTaskKeys( new ArrayList<>( plan.getSelectedTaskKeys() ) );
        restoreJob.setAppNameAndVersion( plan.getBackupApplicationVersion() );
        try
        {
            // A backup id that is null or not in UUID form makes fromString throw, which the catch
            // below absorbs.
            restoreJob.setJobId( UUID.fromString( plan.getBackupId() ) );
        }
        catch( RuntimeException ignore )
        {
            // leave the job id unset
        }
        restoreJob.setCreated( plan.getCreatedAt() );

        BackupContentInformation contentInformation = new BackupContentInformation();
        // Prefers the staged copy of the backup and falls back to the source path only when
        // nothing has been staged.
        contentInformation.setPath(
                                    plan.getStagedBackupPath() == null ? plan.getSourceBackupPath()
                                                    : plan.getStagedBackupPath() );
        contentInformation.setStarted( plan.getCreatedAt() );
        contentInformation.setSize( plan.getBackupSize() );
        // End time and duration are only set for terminal plans.
        if( plan.getStatus().isTerminal() )
        {
            contentInformation.setEnded( plan.getUpdatedAt() );
            // Clamps the duration to zero, so createdAt 5000 with updatedAt 4000 gives 0 instead
            // of -1000.
            contentInformation.setDuration( Math.max( 0, plan.getUpdatedAt() - plan.getCreatedAt() ) );
        }
        restoreJob.setContentInformation( contentInformation );

        BackupRunningStatus runningStatus = new BackupRunningStatus();
        runningStatus.setWaiting( plan.getStatus() == RestoreStatus.CREATED );
        runningStatus.setRunning( plan.getStatus() == RestoreStatus.RUNNING );
        // ABANDONED counts as terminal but is excluded here, so an abandoned plan shows neither
        // waiting, running nor finished.
        runningStatus.setFinished( plan.getStatus().isTerminal() && plan.getStatus() != RestoreStatus.ABANDONED );
        for( RestoreTaskResult result : plan.getTaskResults() )
        {
            // Progress is all or nothing: SUCCESS or SKIPPED gives 100 and every other task status
            // gives 0.
            int progress = result.getStatus() == RestoreTaskStatus.SUCCESS
                    || result.getStatus() == RestoreTaskStatus.SKIPPED ? 100 : 0;
            runningStatus.addTaskProgress( result.getTaskKey(), progress );
            if( result.getStatus() == RestoreTaskStatus.FAILED )
            {
                // Uses the failure reason when present, otherwise the status name, so the error
                // entry is never null.
                runningStatus.addTaskError( result.getTaskKey(),
                                            result.getReason() == null ? result.getStatus().name()
                                                            : result.getReason() );
            }
        }
        if( plan.getPauseReason() != null )
        {
            // A pause reason is attached to no specific task, so it is added with a null task key.
            runningStatus.addTaskError( null, plan.getPauseReason() );
        }
        restoreJob.setRunningStatus( runningStatus );
        return restoreJob;
    }

    /**
     * @return the restore id.
     */
    public String getRestoreId()
    {
        return restoreId;
    }

    /**
     * @return the persisted restore status.
     */
    public RestoreStatus getStatus()
    {
        return status;
    }

    /**
     * @return the current phase, or null when no phase is set.
     */
    public String getPhase()
    {
        return phase;
    }

    /**
     * @return true when a restart is expected while the restore is running.
     */
    public boolean isExpectedRestart()
    {
        return expectedRestart;
    }

    /**
     * @return the update timestamp.
     */
    public long getUpdatedAt()
    {
        return updatedAt;
    }

    /**
     * @return the pause reason while paused.
     */
    public String getPauseReason()
    {
        return pauseReason;
    }

    /**
     * @return the reason while in a terminal error state.
     */
    public String getTerminalReason()
    {
        return terminalReason;
    }

    /**
     * @return an unmodifiable snapshot of all warnings.
     */
    public List<String> getWarnings()
    {
        // Builds a fresh copy on every call, so callers can neither modify the stored list nor see
        // later changes to it.
        return Collections.unmodifiableList( new ArrayList<>( warnings ) );
    }
}
