package com.inet.maintenance.server.backup.restore;

import com.inet.annotations.JsonData;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Persisted execution plan and durable mutable state for one restore attempt.
 *
 * <p>After an expected restart this object is the source of truth for resuming the restore. Recovery decisions
 * are recorded in {@link #status} and task fields.
 *
 * <p>Skipped tasks are final and are not requeued automatically. A failed task requires
 * {@link #approveTaskRetry(String, String)} before {@link #markTaskRunning(String)} can be called again.
 *
 * <p>The execution queue and task-result list contain exactly the same task keys in the same order. Every
 * task key is non-empty and unique so durable task updates are unambiguous. Completed plans cannot contain
 * unfinished or failed tasks.
 *
 * <p>Global {@link #warnings} are an explicit part of durable restore validation.
 *
 * <p>Every path stored in this plan is absolute. The source backup and staged backup paths are not required
 * to exist while the plan is validated. Only a staged backup may be absent, and such degraded operation must
 * be confirmed with a timestamp and non-empty confirmation text.
 */
@JsonData
public class RestorePlan {

    /**
     * This default limit applies to a new plan until setMaxRestarts changes it.
     */
    public static final int DEFAULT_MAX_RESTARTS = 10;

    private String                              restoreId              = UUID.randomUUID().toString();
    private String                              backupId;
    private String                              manifestHash;
    private boolean                             manifestSidecarRequired;
    private String                              sourceBackupPath;
    private String                              stagedBackupPath;
    private String                              backupApplicationVersion;
    private long                                backupSize;
    private RestorePreflightData                preflightData;
    private ArrayList<RestoreQueueEntry>        executionQueue         = new ArrayList<>();
    private RestorePhase                        currentPhase           = RestorePhase.PREFLIGHT;
    private RestoreStatus                       status                 = RestoreStatus.CREATED;
    private ArrayList<RestoreTaskResult>        taskResults            = new ArrayList<>();
    private int                                 restartCount;
    private int                                 maxRestarts            = DEFAULT_MAX_RESTARTS;
    private LinkedHashMap<String, Boolean>      desiredPluginActivation = new LinkedHashMap<>();
    private LinkedHashMap<String, Boolean>      temporaryPinnedPluginActivation = new LinkedHashMap<>();
    private String                              restartRequestId;
    private RestorePhase                        expectedNextPhase;
    private ArrayList<String>                   warnings               = new ArrayList<>();
    private String                              pauseReason;
    private String                              terminalReason;
    private long                                createdAt              = System.currentTimeMillis();
    /**
     * At construction the update time equals the creation time. touch() advances it on every
     * durable change.
     */
    private long                                updatedAt              = createdAt;

    /**
     * Create a plan from the given queue.
     *
     * @param backupId caller-supplied durable backup identity
     * @param manifestHash durable manifest hash
     * @param sourceBackupPath source backup path referenced by durable restore metadata
     * @param stagedBackupPath optional local staged backup path, absent only for degraded operation
     * @param queue queue that becomes the canonical task list
     * @return restore plan with every selected task pending
     * @throws IllegalArgumentException if any required path is relative or the queue contains entries from
     *                                  phases without tasks
     */
    public static RestorePlan create( String backupId,
                                      String manifestHash,
                                      Path sourceBackupPath,
                                      Path stagedBackupPath,
                                      Collection<RestoreQueueEntry> queue )
    {
        RestorePlan plan = new RestorePlan();
        plan.backupId = backupId;
        plan.manifestHash = manifestHash;
        // Paths are normalized and checked for being absolute before the queue is built. A
        // relative path fails here with a clearer message than storage validation would give.
        plan.sourceBackupPath = absolutePath( sourceBackupPath, "Source backup path" );
        // A null staged path means degraded staging. setPreflightData must then supply a
        // timestamped confirmation before the plan can start.
        plan.stagedBackupPath = stagedBackupPath == null ? null : absolutePath( stagedBackupPath, "Staged backup path" );
        plan.initializeExecutionQueue( queue );
        // A fresh plan is CREATED, so missing preflight data passes. Queue phases and key
        // uniqueness are checked at this point.
        plan.validateForStorage();
        return plan;
    }

    public String getRestoreId() {
        return restoreId;
    }

    public String getBackupId() {
        return backupId;
    }

    public String getManifestHash() {
        return manifestHash;
    }

    public boolean isManifestSidecarRequired() {
        return manifestSidecarRequired;
    }

    public void setManifestSidecarRequired( boolean manifestSidecarRequired ) {
        // The setters for source metadata are locked once the plan leaves CREATED, because resumed
        // execution depends on them staying fixed.
        if( status != RestoreStatus.CREATED ) {
            throw new IllegalStateException( "Manifest source contract is immutable after the plan starts" );
        }
        this.manifestSidecarRequired = manifestSidecarRequired;
        touch();
    }

    public String getSourceBackupPath() {
        return sourceBackupPath;
    }

    public String getStagedBackupPath() {
        return stagedBackupPath;
    }

    public String getBackupApplicationVersion() {
        return backupApplicationVersion;
    }

    public void setBackupApplicationVersion( String backupApplicationVersion ) {
        if( status != RestoreStatus.CREATED ) {
            throw new IllegalStateException( "Backup application version is immutable after the plan starts" );
        }
        this.backupApplicationVersion = backupApplicationVersion;
        touch();
    }

    public long getBackupSize() {
        return backupSize;
    }

    public void setBackupSize( long backupSize ) {
        if( status != RestoreStatus.CREATED ) {
            throw new IllegalStateException( "Backup size is immutable after the plan starts" );
        }
        // Zero is allowed. Only negative sizes are rejected, matching validateForStorage.
        if( backupSize < 0 ) {
            throw new IllegalArgumentException( "Backup size must not be negative" );
        }
        this.backupSize = backupSize;
        touch();
    }

    /** Returns an independent copy of the durable preflight state. */
    public RestorePreflightData getPreflightData() {
        // Getters return copies, so every durable change must go through the methods of this
        // class.
        return preflightData == null ? null : new RestorePreflightData( preflightData );
    }

    public void setPreflightData( RestorePreflightData preflightData ) {
        if( status != RestoreStatus.CREATED ) {
            throw new IllegalStateException( "Preflight data is immutable after the plan starts" );
        }
        // The previous copy is kept so that a failed validation restores it and leaves the stored
        // preflight state unchanged.
        RestorePreflightData previous = this.preflightData;
        this.preflightData = preflightData == null ? null : new RestorePreflightData( preflightData );
        try {
            // Validation is not strict here because preflight data may be filled in over several
            // steps before start. The strict check runs in startOrResume.
            validatePreflight( false );
        } catch( RuntimeException ex ) {
            this.preflightData = previous;
            throw ex;
        }
        touch();
    }

    public List<String> getSelectedTaskKeys() {
        ArrayList<String> keys = new ArrayList<>();
        for( RestoreQueueEntry entry : executionQueue ) {
            keys.add( entry.getTaskKey() );
        }
        return Collections.unmodifiableList( keys );
    }

    public List<RestoreQueueEntry> getExecutionQueue() {
        ArrayList<RestoreQueueEntry> entries = new ArrayList<>();
        for( RestoreQueueEntry entry : executionQueue ) {
            // Each entry is copied, so callers cannot change the queue that validation and
            // execution depend on.
            entries.add( new RestoreQueueEntry( entry ) );
        }
        return Collections.unmodifiableList( entries );
    }

    /** Returns the current phase used by explicit task execution and expected-restart validation. */
    public RestorePhase getCurrentPhase() {
        return currentPhase;
    }

    public void setCurrentPhase( RestorePhase phase ) {
        ensureMutable();
        if( phase == null ) {
            throw new IllegalArgumentException( "Current phase must be a current restore phase" );
        }
        currentPhase = phase;
        touch();
    }

    public RestoreStatus getStatus() {
        return status;
    }

    /** Returns independent copies, including controlled retry and skip decisions. */
    public List<RestoreTaskResult> getTaskResults() {
        ArrayList<RestoreTaskResult> results = new ArrayList<>();
        for( RestoreTaskResult result : taskResults ) {
            results.add( new RestoreTaskResult( result ) );
        }
        return Collections.unmodifiableList( results );
    }

    public int getRestartCount() {
        return restartCount;
    }

    public int getMaxRestarts() {
        return maxRestarts;
    }

    public void setMaxRestarts( int maxRestarts ) {
        // This may run while the plan is RUNNING. Setting the limit at or below restartCount makes
        // the next prepareExpectedRestart pause the plan.
        ensureNotTerminal();
        if( maxRestarts < 1 ) {
            throw new IllegalArgumentException( "Maximum restart count must be positive" );
        }
        this.maxRestarts = maxRestarts;
        touch();
    }

    public Map<String, Boolean> getDesiredPluginActivation() {
        return Collections.unmodifiableMap( new LinkedHashMap<>( desiredPluginActivation ) );
    }

    public void setDesiredPluginActivation( Map<String, Boolean> desiredActivation ) {
        if( status != RestoreStatus.CREATED ) {
            throw new IllegalStateException( "Desired plugin activation is immutable after the plan starts" );
        }
        // copyActivation validates the copy before it is assigned, so an invalid map leaves the
        // previous activation in place.
        desiredPluginActivation = copyActivation( desiredActivation );
        touch();
    }

    /**
     * Replaces the desired activation with the plugin activation from the restored backup.
     *
     * <p>Only allowed while the plan is running in the configuration phase.
     *
     * @throws IllegalArgumentException if the restored activation map is null or contains invalid entries
     */
    public void applyRestoredPluginActivation( Map<String, Boolean> restoredActivation ) {
        ensureRunning();
        // Only the CONFIG phase is accepted. Any other current phase is rejected even while the
        // plan is running.
        if( currentPhase != RestorePhase.CONFIG ) {
            throw new IllegalStateException( "Restored plugin activation can only be applied after configuration" );
        }
        desiredPluginActivation = copyActivation( restoredActivation );
        touch();
    }

    public Map<String, Boolean> getTemporaryPinnedPluginActivation() {
        return Collections.unmodifiableMap( new LinkedHashMap<>( temporaryPinnedPluginActivation ) );
    }

    public void setTemporaryPinnedPluginActivation( Map<String, Boolean> pinnedActivation ) {
        ensureNotTerminal();
        temporaryPinnedPluginActivation = copyActivation( pinnedActivation );
        touch();
    }

    public boolean isExpectedRestart() {
        return restartRequestId != null;
    }

    public String getRestartRequestId() {
        return restartRequestId;
    }

    public RestorePhase getExpectedNextPhase() {
        return expectedNextPhase;
    }

    public List<String> getWarnings() {
        return Collections.unmodifiableList( new ArrayList<>( warnings ) );
    }

    public String getPauseReason() {
        return pauseReason;
    }

    public String getTerminalReason() {
        return terminalReason;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Start a new restore or resume a paused restore.
     *
     * <p>Preflight data is validated immediately before execution begins.
     *
     * @throws IllegalStateException if the plan is neither new nor paused, or mandatory preflight data is
     *                               missing
     */
    public void startOrResume() {
        // A PAUSED plan returns here after a failure, an exhausted restart budget or an
        // interruption. Failed tasks still need approval before they run again.
        if( status != RestoreStatus.CREATED && status != RestoreStatus.PAUSED ) {
            throw new IllegalStateException( "Only a new or paused restore plan can be started" );
        }
        validatePreflight( true );
        // Stale pause and terminal reasons are cleared so validation does not pair them with the
        // running state.
        status = RestoreStatus.RUNNING;
        pauseReason = null;
        terminalReason = null;
        touch();
    }

    /**
     * Pause execution and preserve the complete durable plan for recovery.
     *
     * @throws IllegalArgumentException if {@code reason} is blank
     * @throws IllegalStateException if the plan is terminal
     */
    public void pause( String reason ) {
        ensureMutable();
        requireReason( reason );
        // A paused plan must not hold a marker, because validateExpectedRestart accepts markers
        // only on RUNNING plans.
        clearExpectedRestart();
        status = RestoreStatus.PAUSED;
        pauseReason = reason;
        touch();
    }

    /**
     * Explicitly discard a paused restore execution.
     *
     * <p>A non-blank reason is required. The plan becomes terminal and cannot be resumed later.
     *
     * @throws IllegalArgumentException if {@code reason} is blank
     * @throws IllegalStateException if the plan is not paused
     */
    public void abandon( String reason ) {
        // Only a paused plan can be abandoned, so a running plan must be paused first.
        if( !isPaused() ) {
            throw new IllegalStateException( "Only a paused restore plan can be abandoned" );
        }
        requireReason( reason );
        clearExpectedRestart();
        status = RestoreStatus.ABANDONED;
        terminalReason = reason;
        touch();
    }

    /**
     * Finalize a restore in which every selected task completed without skips.
     *
     * <p>The restore must be running and no task may still be pending or running.
     *
     * @throws IllegalStateException if the plan is not running or still has unfinished tasks, has recorded
     *                               warnings, or contains a task that did not succeed
     */
    public void complete() {
        ensureRunning();
        ensureAllTasksTerminal();
        // Warnings force the completeWithWarnings path, so a warned restore never ends with the
        // plain success reason.
        if( !warnings.isEmpty() ) {
            throw new IllegalStateException( "A plan with warnings must use completeWithWarnings" );
        }
        // This catches SKIPPED and FAILED results, because ensureAllTasksTerminal has already
        // excluded PENDING and RUNNING.
        for( RestoreTaskResult result : taskResults ) {
            if( result.getStatus() != RestoreTaskStatus.SUCCESS ) {
                throw new IllegalStateException( "A plan with skips, failures or interruptions cannot be COMPLETED" );
            }
        }
        status = RestoreStatus.COMPLETED;
        clearExpectedRestart();
        terminalReason = "All selected restore tasks completed";
        touch();
    }

    /**
     * Finalize a restore in which every task reached a terminal result.
     *
     * <p>At least one task must have been skipped, and no task may have failed. Use {@link #complete()}
     * when every executable task succeeded. Use {@link #completeWithWarnings()} when at least one warning
     * was recorded.
     *
     * @throws IllegalStateException if the plan is not running, has unfinished or failed tasks, has recorded
     *                               warnings, or did not skip any task
     */
    public void completeWithSkips() {
        ensureRunning();
        ensureAllTasksTerminal();
        if( !warnings.isEmpty() ) {
            throw new IllegalStateException( "A plan with warnings must use completeWithWarnings" );
        }
        boolean hasSkip = false;
        // A failure anywhere aborts the call, even when a skip is also present.
        for( RestoreTaskResult result : taskResults ) {
            if( result.getStatus() == RestoreTaskStatus.FAILED ) {
                throw new IllegalStateException( "A failed task cannot be completed with skips" );
            }
            hasSkip |= result.getStatus() == RestoreTaskStatus.SKIPPED;
        }
        if( !hasSkip ) {
            throw new IllegalStateException( "Completion with skips requires at least one skipped task" );
        }
        status = RestoreStatus.COMPLETED;
        clearExpectedRestart();
        terminalReason = "All executable tasks completed; some tasks were skipped";
        touch();
    }

    /**
     * Record one restore warning. Duplicate warnings are recorded only once.
     *
     * @throws IllegalArgumentException if the warning is blank
     * @throws IllegalStateException if the plan is terminal
     */
    public void addWarning( String warning ) {
        ensureNotTerminal();
        requireReason( warning );
        // Duplicates are found by exact, case-sensitive string equality. A repeated warning does
        // not change updatedAt.
        if( !warnings.contains( warning ) ) {
            warnings.add( warning );
            touch();
        }
    }

    /**
     * Record a warning on an already terminal restore. Duplicate warnings are recorded only once.
     *
     * @throws IllegalArgumentException if the warning is blank
     * @throws IllegalStateException if the plan is not terminal
     */
    public void recordTerminalWarning( String warning ) {
        // This is the only way to add a warning after the plan becomes terminal, because
        // addWarning rejects terminal plans.
        if( !status.isTerminal() ) {
            throw new IllegalStateException( "Terminal warnings require a terminal restore plan" );
        }
        requireReason( warning );
        if( warnings.contains( warning ) ) {
            return;
        }
        warnings.add( warning );
        touch();
    }

    /**
     * Finalize a restore whose tasks all finished without failure but whose warnings are part of the result.
     *
     * @param warningsToRecord additional warnings to record before completion; may be null
     */
    public void completeWithWarnings( Collection<String> warningsToRecord ) {
        ensureRunning();
        // Supplied warnings are recorded before any other check. If a later check throws, the
        // warnings added so far remain in the plan.
        if( warningsToRecord != null ) {
            for( String warning : warningsToRecord ) {
                addWarning( warning );
            }
        }
        // An empty list is accepted only if warnings were already recorded earlier.
        if( warnings.isEmpty() ) {
            throw new IllegalStateException( "Completion with warnings requires at least one warning" );
        }
        // The task check runs after the warnings are recorded, so a plan with unfinished tasks
        // keeps its new warnings while this call throws.
        ensureAllTasksTerminal();
        boolean hasSkip = false;
        for( RestoreTaskResult result : taskResults ) {
            if( result.getStatus() == RestoreTaskStatus.FAILED ) {
                throw new IllegalStateException( "A failed task cannot be completed with warnings" );
            }
            hasSkip |= result.getStatus() == RestoreTaskStatus.SKIPPED;
        }
        status = RestoreStatus.COMPLETED;
        clearExpectedRestart();
        // Skips are allowed here, unlike in complete(), and only change the recorded reason.
        terminalReason = hasSkip ? "All executable tasks completed with documented skips and warnings"
                : "All selected restore tasks completed with warnings";
        touch();
    }

    /** @see #completeWithWarnings(Collection) */
    public void completeWithWarnings() {
        completeWithWarnings( java.util.Collections.emptyList() );
    }

    /**
     * Record a controlled, expected server/code restart.
     *
     * <p>The returned request id must be supplied when the restart is consumed, which prevents stale startup
     * state from silently advancing. Reaching the maximum restart count pauses the restore and returns
     * {@code null} without defining an expected restart. Only one marker can be active.
     *
     * @param nextPhase the phase that must be resumed after the restart
     * @return the marker id, or {@code null} when the restart budget was exhausted
     * @throws IllegalArgumentException if {@code nextPhase} is null
     * @throws IllegalStateException if the plan is not running, an expected restart is already active or a
     *                               task is running
     */
    public String prepareExpectedRestart( RestorePhase nextPhase ) {
        ensureRunning();
        if( nextPhase == null ) {
            throw new IllegalArgumentException( "Expected next phase must be a current non-terminal execution phase" );
        }
        if( isExpectedRestart() ) {
            throw new IllegalStateException( "An expected restart is already pending" );
        }
        ensureNoRunningTask();
        // The budget is checked before the counter is incremented. With maxRestarts 10, restarts 1
        // to 10 are granted and the eleventh request pauses the plan instead.
        if( restartCount >= maxRestarts ) {
            // Pausing here also clears any marker, and the caller sees null rather than an
            // exception.
            pause( "Restore exceeded the maximum restart count of " + maxRestarts );
            return null;
        }
        // The counter grows only when a marker is created, so an active marker always implies
        // restartCount of at least 1, as validateExpectedRestart requires.
        restartCount++;
        restartRequestId = UUID.randomUUID().toString();
        expectedNextPhase = nextPhase;
        touch();
        return restartRequestId;
    }

    /**
     * Consume the active expected-restart marker and move to the expected next phase.
     *
     * @param confirmedRequestId request id returned by {@link #prepareExpectedRestart(RestorePhase)}
     * @return {@code true} when an active marker was consumed, or {@code false} when none is active
     * @throws IllegalStateException if the plan is not running
     * @throws IllegalArgumentException if an active marker is found for a different request id
     */
    public boolean consumeExpectedRestart( String confirmedRequestId ) {
        ensureRunning();
        if( !isExpectedRestart() ) {
            return false;
        }
        // The blank check comes before equals so that a null or whitespace id is rejected with the
        // same message as a mismatched id.
        if( isBlank( confirmedRequestId ) || !restartRequestId.equals( confirmedRequestId ) ) {
            throw new IllegalArgumentException( "Expected restart can only be consumed with its confirmed restart request id" );
        }
        ensureNoRunningTask();
        // The phase advances only when a matching marker is consumed. Without a marker, a startup
        // does not move the phase.
        currentPhase = expectedNextPhase;
        clearExpectedRestart();
        touch();
        return true;
    }

    public void markTaskRunning( String taskKey ) {
        ensureRunning();
        // A task may not start while a marker is pending, which keeps a task from running across a
        // planned restart.
        if( isExpectedRestart() ) {
            throw new IllegalStateException( "A task cannot start while an expected restart is pending" );
        }
        RestoreTaskResult result = task( taskKey );
        if( result.getStatus() == RestoreTaskStatus.FAILED ) {
            if( !result.isRetryApproved() ) {
                throw new IllegalStateException( "Task retry requires an explicit approval: " + taskKey );
            }
            // The approval is cleared before the task runs, so a second failure needs a new
            // approveTaskRetry call.
            result.setRetryApproved( false );
            // This timestamp records when the approval was used. It stays at or after approvedAt,
            // as validateQueueAndResults requires.
            result.setApprovalConsumedAt( System.currentTimeMillis() );
        } else if( result.getStatus() != RestoreTaskStatus.PENDING ) {
            throw new IllegalStateException( "Task is not eligible to run: " + taskKey );
        }
        result.setStatus( RestoreTaskStatus.RUNNING );
        result.setReason( null );
        result.setAttempts( result.getAttempts() + 1 );
        result.setStartedAt( System.currentTimeMillis() );
        // Zero marks an unset finish time. Resetting it keeps a retried task from showing its
        // previous finish time.
        result.setFinishedAt( 0L );
        touch();
    }

    /**
     * Approve exactly one retry of a failed task that is already recorded in this plan.
     *
     * <p>Failed-task retry requires an explicitly paused restore so the decision cannot race with active
     * execution. The approval is consumed by the next {@link #markTaskRunning(String)} call. A non-blank
     * reason is mandatory. The method does not add tasks, change order or alter completed work.
     *
     * @throws IllegalArgumentException if {@code taskKey} identifies no selected task or {@code reason} is
     *                                  blank
     * @throws IllegalStateException if the plan is terminal or not explicitly paused, the task has not failed
     *                               or its retry is already approved
     */
    public void approveTaskRetry( String taskKey, String reason ) {
        ensureNotTerminal();
        // Approval is only possible while the plan is paused, so it cannot race with a task that
        // is still executing.
        if( !isPaused() ) {
            throw new IllegalStateException( "Task retry approval requires an explicit paused recovery state" );
        }
        requireReason( reason );
        RestoreTaskResult result = task( taskKey );
        if( result.getStatus() != RestoreTaskStatus.FAILED ) {
            throw new IllegalStateException( "Only a failed task can be approved for retry: " + taskKey );
        }
        if( result.isRetryApproved() ) {
            throw new IllegalStateException( "Task retry is already approved: " + taskKey );
        }
        result.setRetryApproved( true );
        result.setApprovalReason( reason );
        result.setApprovedAt( System.currentTimeMillis() );
        // The consumption time from any earlier approval is cleared so it cannot predate this new
        // approvedAt.
        result.setApprovalConsumedAt( 0L );
        touch();
    }

    public void markTaskSuccess( String taskKey ) {
        RestoreTaskResult result = task( taskKey );
        ensureTaskRunning( result );
        result.setStatus( RestoreTaskStatus.SUCCESS );
        result.setReason( null );
        result.setFinishedAt( System.currentTimeMillis() );
        touch();
    }

    /**
     * Mark a pending selected task as skipped.
     *
     * <p>Only pending tasks can be skipped. The reason must be non-blank and is stored together with the
     * skipped state.
     *
     * @throws IllegalArgumentException if {@code taskKey} identifies no selected task or {@code reason} is
     *                                  blank
     * @throws IllegalStateException if the task is not pending or the plan is not running
     */
    public void markTaskSkipped( String taskKey, String reason ) {
        ensureRunning();
        requireReason( reason );
        RestoreTaskResult result = task( taskKey );
        // A running, failed or finished task cannot be turned into a skip.
        if( result.getStatus() != RestoreTaskStatus.PENDING ) {
            throw new IllegalStateException( "Only a pending task can be skipped: " + taskKey );
        }
        result.setStatus( RestoreTaskStatus.SKIPPED );
        result.setReason( reason );
        result.setFinishedAt( System.currentTimeMillis() );
        touch();
    }

    /**
     * Mark a selected task as failed and pause the restore.
     *
     * <p>The task can only run again after {@link #approveTaskRetry(String, String)} on the paused plan.
     */
    public void markTaskFailed( String taskKey, String reason ) {
        requireReason( reason );
        RestoreTaskResult result = task( taskKey );
        // ensureTaskRunning also requires the plan to be RUNNING, so a failure can only be
        // recorded during execution.
        ensureTaskRunning( result );
        result.setStatus( RestoreTaskStatus.FAILED );
        result.setReason( reason );
        result.setFinishedAt( System.currentTimeMillis() );
        // pause moves the plan to PAUSED and clears any expected-restart marker, which makes
        // approveTaskRetry possible.
        pause( "Restore task '" + taskKey + "' failed: " + reason );
    }

    public boolean isTerminal() {
        return status != null && status.isTerminal();
    }

    public boolean isPaused() {
        return status == RestoreStatus.PAUSED;
    }

    /**
     * Recover a durable plan that was saved while one or more tasks were running.
     *
     * <p>A running task has no completion result and must not be retried automatically. The plan is therefore
     * paused and every interrupted running task is durably failed with a reason so a second server start
     * cannot requeue it merely because it was found in the running state.
     *
     * @return {@code true} if durable state was changed
     */
    boolean normalizeInterruptedExecution() {
        // The result starts as true if any task is running. The loop converts every running task,
        // not only the first one found.
        boolean changed = hasRunningTask();
        for( RestoreTaskResult result : taskResults ) {
            if( result.getStatus() == RestoreTaskStatus.RUNNING ) {
                result.setStatus( RestoreTaskStatus.FAILED );
                result.setReason( "Task execution was interrupted before a durable completion result" );
                result.setFinishedAt( System.currentTimeMillis() );
                changed = true;
            }
        }
        // When nothing was running, the plan and updatedAt stay untouched, so a clean restart
        // writes nothing.
        if( changed ) {
            // The status is set directly instead of through pause(), which avoids pause()'s
            // terminal check during recovery. Only a RUNNING plan can hold running tasks.
            status = RestoreStatus.PAUSED;
            clearExpectedRestart();
            pauseReason = "Restore execution was interrupted; explicit recovery or resume is required";
            touch();
        }
        return changed;
    }

    /**
     * Validate identity, consistency and state contract, and reject invalid restore plans.
     *
     * <p>Source and staged paths must be absolute but are not required to exist.
     *
     * @throws IllegalArgumentException if identity, queue alignment, task status, restart state or activation
     *                                  data is inconsistent
     */
    public void validateForStorage() {
        try {
            // The restore id must parse as a UUID. A blank or malformed id raises an
            // IllegalArgumentException.
            UUID.fromString( restoreId );
        } catch( RuntimeException ex ) {
            throw new IllegalArgumentException( "Restore id must be a UUID", ex );
        }
        // These fields are checked first because every later check dereferences them.
        if( currentPhase == null || status == null || executionQueue == null || taskResults == null
            || warnings == null ) {
            throw new IllegalArgumentException( "Restore plan contains missing mandatory state" );
        }
        requireNonBlank( backupId, "Backup id" );
        requireNonBlank( manifestHash, "Manifest hash" );
        validateAbsolutePath( sourceBackupPath, "Source backup path" );
        if( stagedBackupPath != null ) {
            validateAbsolutePath( stagedBackupPath, "Staged backup path" );
        }
        // A restartCount above maxRestarts is accepted here. It only causes the next
        // prepareExpectedRestart to pause the plan.
        if( maxRestarts < 1 || restartCount < 0 ) {
            throw new IllegalArgumentException( "Restore plan counters are invalid" );
        }
        if( backupSize < 0 ) {
            throw new IllegalArgumentException( "Restore plan contains a negative backup size" );
        }
        if( createdAt < 0 || updatedAt < 0 ) {
            throw new IllegalArgumentException( "Restore plan timestamps are invalid" );
        }
        validateQueueAndResults();
        validateActivationMap( desiredPluginActivation );
        validateActivationMap( temporaryPinnedPluginActivation );
        // Preflight data is optional only while the plan is CREATED. Any plan that has been
        // started must carry complete preflight data.
        validatePreflight( status != RestoreStatus.CREATED );
        validateExpectedRestart();
        validateWarnings();
        if( status == RestoreStatus.PAUSED && isBlank( pauseReason ) ) {
            throw new IllegalArgumentException( "A paused restore plan requires a reason" );
        }
        if( status.isTerminal() && isBlank( terminalReason ) ) {
            throw new IllegalArgumentException( "A terminal restore plan requires a reason" );
        }
        // A running task may exist only while the whole plan is RUNNING.
        // normalizeInterruptedExecution removes that state after a crash.
        if( status != RestoreStatus.RUNNING ) {
            for( RestoreTaskResult result : taskResults ) {
                if( result.getStatus() == RestoreTaskStatus.RUNNING ) {
                    throw new IllegalArgumentException( "A non-running plan contains a running task" );
                }
            }
        }
        validateSuccessfulTerminalState();
    }

    private void initializeExecutionQueue( Collection<RestoreQueueEntry> queue ) {
        if( queue == null ) {
            throw new IllegalArgumentException( "Execution queue must not be null" );
        }
        executionQueue.clear();
        taskResults.clear();
        for( RestoreQueueEntry entry : queue ) {
            // A null entry fails before it is copied, so the queue is never stored partially with
            // a null gap.
            if( entry == null ) {
                throw new IllegalArgumentException( "Execution queue must not contain null entries" );
            }
            RestoreQueueEntry copy = new RestoreQueueEntry( entry );
            executionQueue.add( copy );
            // One result is created per queue entry in the same order, which establishes the
            // alignment that validateQueueAndResults checks.
            taskResults.add( new RestoreTaskResult( copy.getTaskKey() ) );
        }
        touch();
    }

    private void validateQueueAndResults() {
        if( executionQueue.size() != taskResults.size() ) {
            throw new IllegalArgumentException( "Execution queue and task results differ in size" );
        }
        Set<String> keys = new LinkedHashSet<>();
        for( int i = 0; i < executionQueue.size(); i++ ) {
            RestoreQueueEntry entry = executionQueue.get( i );
            RestoreTaskResult result = taskResults.get( i );
            String key = entry == null ? null : entry.getTaskKey();
            // The null key check runs before keys.add, so a null entry never reaches the set. A
            // duplicate key fails at keys.add.
            if( isBlank( key ) || !keys.add( key ) || entry == null || result == null
                || !key.equals( entry.getTaskKey() ) || !key.equals( result.getTaskKey() ) ) {
                throw new IllegalArgumentException( "Execution queue and task results are not exactly aligned" );
            }
            // Every queued task must belong to a phase that runs tasks.
            if( entry.getPhase() == null || !entry.getPhase().isTaskPhase() ) {
                throw new IllegalArgumentException( "Execution queue contains an invalid task phase" );
            }
            if( result.getStatus() == null || result.getAttempts() < 0 || result.getStartedAt() < 0
                || result.getFinishedAt() < 0 ) {
                throw new IllegalArgumentException( "Restore plan contains an invalid task result" );
            }
            // Skipped and failed results must say why, because they decide which completion path
            // and recovery step applies.
            if( ( result.getStatus() == RestoreTaskStatus.SKIPPED
                    || result.getStatus() == RestoreTaskStatus.FAILED ) && isBlank( result.getReason() ) ) {
                throw new IllegalArgumentException( "Skipped and failed tasks require a reason" );
            }
            if( result.getApprovedAt() < 0 || result.getApprovalConsumedAt() < 0 ) {
                throw new IllegalArgumentException( "Task retry approval timestamps are invalid" );
            }
            // A pending approval is valid only on a FAILED task, because markTaskRunning consumes
            // it while leaving the FAILED state.
            if( result.isRetryApproved() && result.getStatus() != RestoreTaskStatus.FAILED ) {
                throw new IllegalArgumentException( "Only a failed task may have a pending retry approval" );
            }
            if( result.getApprovedAt() > 0 && isBlank( result.getApprovalReason() ) ) {
                throw new IllegalArgumentException( "A task retry approval requires a documented reason" );
            }
            if( result.isRetryApproved() && result.getApprovedAt() <= 0 ) {
                throw new IllegalArgumentException( "A pending task retry approval requires approvedAt" );
            }
            // Consumption must not predate approval. For example, approvedAt 1000 with consumedAt
            // 900 is rejected.
            if( result.getApprovalConsumedAt() > 0
                && ( result.getApprovedAt() <= 0 || result.getApprovalConsumedAt() < result.getApprovedAt() ) ) {
                throw new IllegalArgumentException( "A consumed retry approval has invalid timestamps" );
            }
        }
    }

    private void validatePreflight( boolean required ) {
        if( preflightData == null ) {
            if( required ) {
                throw new IllegalStateException( "Restore preflight data is mandatory before the plan starts" );
            }
            return;
        }
        if( preflightData.getOriginalConfigurationPath() != null ) {
            validateAbsolutePath( preflightData.getOriginalConfigurationPath(), "Original configuration path" );
        } else if( required ) {
            throw new IllegalStateException( "Original configuration path is mandatory before the plan starts" );
        }
        if( preflightData.getSafetyBackupPath() != null ) {
            validateAbsolutePath( preflightData.getSafetyBackupPath(), "Safety backup path" );
        }
        // Without a staged copy, degraded operation needs both a positive confirmation time and a
        // non-blank reason.
        if( stagedBackupPath == null ) {
            if( preflightData.getDegradedStagingConfirmedAt() <= 0
                    || isBlank( preflightData.getDegradedStagingConfirmationReason() ) ) {
                throw new IllegalArgumentException( "Degraded staging requires explicit timestamped confirmation" );
            }
        } else if( preflightData.getDegradedStagingConfirmedAt() != 0
                || !isBlank( preflightData.getDegradedStagingConfirmationReason() ) ) {
            throw new IllegalArgumentException( "Full staging must not contain degraded-staging confirmation" );
        } else if( stagedBackupPath == null ) {
            throw new IllegalArgumentException( "Full staging requires an absolute staged backup path" );
        }
        // Persistence descriptions and the correlation id are enforced only at start or for
        // started plans.
        if( required ) {
            requireNonBlank( preflightData.getSourcePersistenceDescription(), "Source persistence description" );
            requireNonBlank( preflightData.getTargetPersistenceDescription(), "Target persistence description" );
            requireNonBlank( preflightData.getCorrelationId(), "Preflight correlation id" );
        }
        validateTextList( preflightData.getWarnings(), "Preflight warnings" );
        validateTextList( preflightData.getDiagnostics(), "Preflight diagnostics" );
    }

    private void validateExpectedRestart() {
        if( isExpectedRestart() ) {
            // A marker is valid only on a RUNNING plan with a parseable id, a target phase and at
            // least one counted restart.
            if( status != RestoreStatus.RUNNING || isBlank( restartRequestId ) || expectedNextPhase == null
                || restartCount <= 0 ) {
                throw new IllegalArgumentException( "Expected restart marker is incomplete or invalid" );
            }
            try {
                UUID.fromString( restartRequestId );
            } catch( RuntimeException ex ) {
                throw new IllegalArgumentException( "Restart request id must be a UUID", ex );
            }
            // A marker is never stored alongside a running task, matching ensureNoRunningTask in
            // prepare and consume.
            if( hasRunningTask() ) {
                throw new IllegalArgumentException( "Expected restart cannot coexist with a running task" );
            }
        } else if( expectedNextPhase != null ) {
            throw new IllegalArgumentException( "Expected restart details exist without an active marker" );
        }
    }

    private void validateWarnings() {
        validateTextList( warnings, "Global warnings" );
    }

    private void validateTextList( List<String> entries, String label ) {
        if( entries == null ) {
            throw new IllegalArgumentException( label + " must not be null" );
        }
        for( String entry : entries ) {
            if( isBlank( entry ) ) {
                throw new IllegalArgumentException( label + " must not contain empty entries" );
            }
        }
    }

    private void validateSuccessfulTerminalState() {
        if( status != RestoreStatus.COMPLETED ) {
            return;
        }
        // A COMPLETED plan may contain only SUCCESS and SKIPPED results.
        for( RestoreTaskResult result : taskResults ) {
            if( result.getStatus() == RestoreTaskStatus.PENDING || result.getStatus() == RestoreTaskStatus.RUNNING
                || result.getStatus() == RestoreTaskStatus.FAILED ) {
                throw new IllegalArgumentException( "A successful terminal plan contains an unfinished or failed task" );
            }
        }
    }

    private boolean hasRunningTask() {
        for( RestoreTaskResult result : taskResults ) {
            if( result.getStatus() == RestoreTaskStatus.RUNNING ) {
                return true;
            }
        }
        return false;
    }

    private void ensureNoRunningTask() {
        if( hasRunningTask() ) {
            throw new IllegalStateException( "A restart cannot be prepared or consumed while task work is running" );
        }
    }

    private void clearExpectedRestart() {
        restartRequestId = null;
        expectedNextPhase = null;
    }

    private void ensureMutable() {
        ensureNotTerminal();
    }

    private void ensureNotTerminal() {
        // A null status is tolerated here so that validateForStorage can report it with its own
        // message.
        if( status != null && status.isTerminal() ) {
            throw new IllegalStateException( "Restore plan is terminal: " + status );
        }
    }

    private void ensureRunning() {
        if( status != RestoreStatus.RUNNING ) {
            throw new IllegalStateException( "Restore plan is not running: " + status );
        }
    }

    private void ensureAllTasksTerminal() {
        for( RestoreTaskResult result : taskResults ) {
            if( result.getStatus() == RestoreTaskStatus.PENDING || result.getStatus() == RestoreTaskStatus.RUNNING ) {
                throw new IllegalStateException( "Restore still has unfinished task: " + result.getTaskKey() );
            }
        }
    }

    private void ensureTaskRunning( RestoreTaskResult result ) {
        ensureRunning();
        if( result.getStatus() != RestoreTaskStatus.RUNNING ) {
            throw new IllegalStateException( "Task is not running: " + result.getTaskKey() );
        }
    }

    /**
     * A null or unknown key fails with IllegalArgumentException. An unknown task is never created
     * on demand.
     */
    private RestoreTaskResult task( String taskKey ) {
        if( taskKey == null ) {
            throw new IllegalArgumentException( "Task key must not be null" );
        }
        RestoreTaskResult result = findResult( taskKey );
        if( result == null ) {
            throw new IllegalArgumentException( "Task is not selected in this restore plan: " + taskKey );
        }
        return result;
    }

    private RestoreTaskResult findResult( String taskKey ) {
        if( taskResults != null ) {
            for( RestoreTaskResult result : taskResults ) {
                // The search is linear and returns the first match. Uniqueness is enforced by
                // validateQueueAndResults.
                if( result != null && taskKey != null && taskKey.equals( result.getTaskKey() ) ) {
                    return result;
                }
            }
        }
        return null;
    }

    private void validateActivationMap( Map<String, Boolean> map ) {
        if( map == null ) {
            throw new IllegalArgumentException( "Plugin activation state must not be null" );
        }
        for( Map.Entry<String, Boolean> entry : map.entrySet() ) {
            if( isBlank( entry.getKey() ) || entry.getValue() == null ) {
                throw new IllegalArgumentException( "Plugin activation contains an invalid entry" );
            }
        }
    }

    private LinkedHashMap<String, Boolean> copyActivation( Map<String, Boolean> map ) {
        if( map == null ) {
            throw new IllegalArgumentException( "Plugin activation state must not be null" );
        }
        // The map is copied before it is validated, so later changes to the caller's map cannot
        // change this plan's state.
        LinkedHashMap<String, Boolean> copy = new LinkedHashMap<>( map );
        validateActivationMap( copy );
        return copy;
    }

    private static String absolutePath( Path path, String label ) {
        if( path == null || !path.isAbsolute() ) {
            throw new IllegalArgumentException( label + " must be absolute" );
        }
        // The path is normalized before it is stored. For example, "/data/./b/../c" becomes
        // "/data/c".
        return path.normalize().toString();
    }

    private void validateAbsolutePath( String path, String label ) {
        requireNonBlank( path, label );
        try {
            // Path.of uses the platform's path rules, so whether a path counts as absolute depends
            // on the host file system.
            if( !Path.of( path ).isAbsolute() ) {
                throw new IllegalArgumentException( label + " must be absolute" );
            }
        } catch( InvalidPathException ex ) {
            throw new IllegalArgumentException( label + " is invalid", ex );
        }
    }

    private void requireNonBlank( String value, String label ) {
        if( isBlank( value ) ) {
            throw new IllegalArgumentException( label + " must not be empty" );
        }
    }

    private void requireReason( String reason ) {
        if( isBlank( reason ) ) {
            throw new IllegalArgumentException( "A restore status reason is required" );
        }
    }

    private boolean isBlank( String value ) {
        // A string made only of whitespace counts as blank everywhere a reason, key or identity is
        // required.
        return value == null || value.trim().isEmpty();
    }

    private void touch() {
        updatedAt = System.currentTimeMillis();
    }
}
