/*
 * Runs a restore of a file-persistence backup from start to finish. A start method stages or
 * imports the backup into a new workspace, takes a configuration snapshot and an optional safety
 * backup, saves a plan with a phase-ordered execution queue, and then publishes a workspace
 * pointer so the plan can be found again after a restart. A worker thread from startAsync repeats
 * runRestore and advanceRestore. Each step reloads the plan from the RestorePlanStore, then either
 * runs one task or moves the phase on from PREFLIGHT through CONFIG, PRE_SETUP_SPECIAL, SETUP,
 * USERS, STANDARD and BACKUP_SETTINGS to FINALIZATION or FINAL_RESTART. The persisted plan is the
 * shared state, and planStore only caches the open store. Plugin activation, setup, restarts, time
 * and safety backups are reached through small interfaces whose plugin-backed defaults come from
 * RestoreCoordinatorDefaults.
 */
package com.inet.maintenance.server.backup.restore;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.internal.NodeRestarter;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.BackupTaskCompletionStatus;
import com.inet.maintenance.api.backup.BackupTaskManifest;
import com.inet.maintenance.api.backup.BackupTaskManifestEntry;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.maintenance.api.restore.RestoreSetupExtension;
import com.inet.maintenance.api.restore.RestoreSetupState;
import com.inet.maintenance.server.backup.BackupArchiveLimits;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.backup.tasks.ConfigurationTask;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.Persistence;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.shared.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.prefs.BackingStoreException;

/**
 * Coordinates a restore: stages the backup, persists a restore plan in a private workspace and runs
 * the restore tasks phase by phase. Failures pause the persisted plan so that it can be resumed,
 * and restarts between phases are handed off through the persisted plan.
 */
public final class RestoreCoordinator {

    /**
     * Every plan-related log line is prefixed through logPrefix, so all messages of one restore
     * share its restore id.
     */
    private static final Logger LOG = LogManager.getLogger("Maintenance");

    private final RestoreTaskCatalog taskCatalog;
    private final RestorePluginController pluginController;
    private final RestoreSetupController setupController;
    private final RestoreRestartController restartController;
    private final RestoreClock clock;
    /**
     * Stages a copy of a backup folder, or imports an archive, into the run's workspace. The
     * result supplies the job and the path that createRestorePlan reads.
     */
    private final RestoreStaging importer;
    /**
     * Turns the selected task keys and the manifest into the phase-tagged execution queue, using
     * the plugin dependencies and the pre-setup predicate from the catalog.
     */
    private final RestoreQueuePlanner queuePlanner;
    private final SafetyBackupExecutor safetyBackupExecutor;

    /**
     * The default plugin controller delegates here, so both start methods reject every persistence
     * other than file persistence before any workspace is created.
     */
    public static boolean isNonFilePersistence() {
        return !Persistence.isFilePersistence();
    }

    /**
     * Guards startAsync so that at most one worker thread runs at a time. The worker clears it in
     * its finally block, so a later call can start a new worker.
     */
    private final AtomicBoolean coordinatorRunning = new AtomicBoolean();
    /**
     * Set by the first resumeOnStartup call and reset only when that call throws, so a failed
     * startup resume can be retried while a successful one is not repeated.
     */
    private final AtomicBoolean startupResumeStarted = new AtomicBoolean();
    /**
     * Cached store of the active workspace, or null when none is open. It is volatile because the
     * worker thread and callers read it outside the coordinator lock. openPlanStore creates it on
     * demand, and dismissRestore and releaseCompletedWorkspace set it back to null.
     */
    private volatile RestorePlanStore planStore;

    /**
     * Explicit operator confirmations for risks of a restore.
     */
    public static final class RestoreConfirmation {
        private boolean lowStorageConfirmed;
        private boolean stagingConfirmed;
        private boolean safetyBackupSkipConfirmed;
        private boolean safetyBackupFailureConfirmed;
        /**
         * Each confirm method overwrites this field, so after several confirmations only the
         * reason from the last call is kept.
         */
        private String confirmationReason;

        /**
         * Each confirm method sets its flag and returns this, so calls can be chained, for example
         * confirmLowStorage(r).confirmStaging(r). Low storage is the only confirmation that
         * resolveArchiveLimits accepts for archive imports.
         */
        public RestoreConfirmation confirmLowStorage(String pConfirmationReason) {
            lowStorageConfirmed = true;
            confirmationReason = pConfirmationReason;
            return this;
        }

        /**
         * checkStagingSpace accepts this flag in place of the low-storage confirmation to allow a
         * restore read directly from the source folder. The archive import path does not look at
         * it.
         */
        public RestoreConfirmation confirmStaging(String pConfirmationReason) {
            stagingConfirmed = true;
            confirmationReason = pConfirmationReason;
            return this;
        }

        /**
         * Makes createPreflightData skip both the safety configuration snapshot and the safety
         * backup. The fixed reason below is stored as a diagnostic unless a later confirm call
         * replaces it.
         */
        public RestoreConfirmation continueWithoutSafetyBackup() {
            safetyBackupSkipConfirmed = true;
            confirmationReason = "User explicitly continued without a selected-area safety backup";
            return this;
        }

        /**
         * Lets createPreflightData continue after a failed or incomplete safety backup. The
         * failure becomes a plan warning instead of the SAFETY_BACKUP_FAILED confirmation error.
         */
        public RestoreConfirmation confirmSafetyBackupFailure(String pConfirmationReason) {
            safetyBackupFailureConfirmed = true;
            confirmationReason = pConfirmationReason;
            return this;
        }

        boolean isLowStorageConfirmed() {
            return lowStorageConfirmed;
        }

        boolean isStagingConfirmed() {
            return stagingConfirmed;
        }

        boolean isSafetyBackupSkipConfirmed() {
            return safetyBackupSkipConfirmed;
        }

        boolean isSafetyBackupFailureConfirmed() {
            return safetyBackupFailureConfirmed;
        }

        String getConfirmationReason() {
            // A null or blank reason falls back to a generic sentence, so the diagnostics and the
            // degraded-staging reason built from it are never empty.
            return confirmationReason == null || confirmationReason.trim().isEmpty()
                ? "User confirmed the restore risk without giving a reason" : confirmationReason;
        }
    }

    /** Time source and sleep used while waiting for the setup. */
    public interface RestoreClock {
        /**
         * Read by awaitSetup to compute its wait deadline, and by createPreflightData to timestamp
         * a degraded-staging confirmation.
         */
        long now();

        void sleep(long milliseconds) throws InterruptedException;
    }

    /** Access to the available backup tasks. */
    public interface RestoreTaskCatalog {
        /**
         * Callers index the result by key and drop null tasks and null keys. If two tasks share a
         * key, the one listed later replaces the earlier one in their TreeMap.
         */
        List<BackupTask> tasks();

        /**
         * Passed to the queue planner as a predicate. The default answers false for every key.
         */
        default boolean isPreSetupSpecial(String taskKey) {
            return false;
        }
    }

    /** Abstraction over Maintenance plugin activation. */
    public interface RestorePluginController {
        boolean isNonFilePersistence();
        Map<String, Boolean> getActivatedPlugins();
        /**
         * Passed to the queue planner as a dependency lookup, keyed by plugin id.
         */
        Collection<String> dependencies(String pluginId);

        /**
         * createRestorePlan pins these plugins active next to maintenance, but only when a
         * configuration task is queued.
         */
        default Collection<String> getSetupPluginIds() { return Collections.emptyList(); }

        /**
         * Called right after the configuration task returns the backup's plugin map. The second
         * argument is the plan's pinned activation. The default implementation does nothing.
         */
        default void mergePluginActivation(Map<String, Boolean> backupActivation,
                Map<String, Boolean> currentActivation) throws IOException {
        }

        /**
         * Returns {@code null} if the active plugins are known to survive a restart, otherwise a
         * description of the first dependency or location conflict.
         */
        default String getRestartSafetyError() { return null; }

        /**
         * validateFinalState calls this before isPluginActivationPersisted, and only when a
         * configuration task was queued. The default writes nothing.
         */
        default void persistPluginActivation(Map<String, Boolean> desiredActivation) throws IOException {
        }

        /**
         * The default answers true, so a controller that persists nothing never blocks
         * finalization.
         */
        default boolean isPluginActivationPersisted(Map<String, Boolean> desiredActivation) { return true; }
    }

    /** Access to the setup extension and its restart handoff. */
    public interface RestoreSetupController {
        /**
         * Polled by awaitSetup and called again by validateFinalState. The handoff passed in is
         * prepareSetupRestart, which records the expected restart in the plan.
         */
        RestoreSetupState startOrGetState(RestoreSetupExtension.RestartHandoff restartHandoff);
    }

    /** Requests a restart of the server nodes. */
    public interface RestoreRestartController {
        /**
         * Callers catch any Throwable from this method. requestRestart turns it into a pause, and
         * finalizeRestore records it as a terminal warning.
         */
        void restart(String restartRequestId) throws Throwable;
    }

    /** Creates a selected-area safety backup before the restore starts. */
    public interface SafetyBackupExecutor {
        /**
         * Runs before the plan is saved. A thrown IOException or an unsuccessful result becomes
         * the safety-backup diagnostic in the preflight data.
         */
        SafetyBackupResult execute(Path workspace, Collection<String> taskKeys,
                Collection<BackupTask> selectedTasks, String applicationVersion) throws IOException;
    }

    /** Result of a selected-area safety backup. */
    public record SafetyBackupResult(BackupJob job, Path path, String diagnostic) {
        public Path getPath() {
            return path;
        }

        public String getDiagnostic() {
            return diagnostic;
        }

        /**
         * Successful only when a job exists, its running status is present and finished, and no
         * task error was recorded. The default executor leaves finished false as soon as any
         * selected key fails.
         */
        public boolean isSuccessful() {
            return job != null && job.getRunningStatus() != null && job.getRunningStatus().isFinished()
                && job.getRunningStatus().getTaskErrors().isEmpty();
        }
    }

    /** Factories for the default collaborators. */
    public static final class RestoreCoordinatorDefaults {
        public static RestoreTaskCatalog createTaskCatalog() {
            // Copies the registered BackupTask list on every call, so a later lookup sees the
            // tasks registered at that moment.
            return () -> new ArrayList<>(ServerPluginManager.getInstance().get(BackupTask.class));
        }

        public static RestorePluginController createPluginController() {
            return new PluginActivationController();
        }

        public static RestoreSetupController createSetupController() {
            return new PluginRestoreSetupController();
        }

        public static RestoreRestartController createRestartController() {
            return restartRequestId -> {
                // The id is only validated here; NodeRestarter restarts all server nodes without
                // receiving it.
                if (restartRequestId == null || restartRequestId.trim().isEmpty()) {
                    throw new IllegalArgumentException("A restart request id is required");
                }
                NodeRestarter.restartAllServerNodes();
            };
        }

        public static RestoreClock createClock() {
            return new RestoreClock() {
                @Override
                public long now() {
                    return System.currentTimeMillis();
                }

                @Override
                public void sleep(long milliseconds) throws InterruptedException {
                    // Zero and negative durations return at once instead of reaching Thread.sleep,
                    // which rejects negative values.
                    if (milliseconds > 0) {
                        Thread.sleep(milliseconds);
                    }
                }
            };
        }

        public static SafetyBackupExecutor createSafetyBackupExecutor() {
            // Writes the selected areas into workspace/safety-backup in regular backup layout: one
            // payload folder per key, a backup.information file and a task manifest. A failing key
            // is recorded and the loop continues, so the other keys are still saved.
            return (workspace, selectedTaskKeys, selectedTasks, applicationVersion) -> {
                Path backupPath = workspace.resolve("safety-backup").toAbsolutePath().normalize();
                // Rejects a resolved folder that normalizes to a place outside the workspace.
                if (!backupPath.startsWith(workspace.toAbsolutePath().normalize())) {
                    throw new IOException("Safety backup escaped the recovery workspace");
                }
                Files.createDirectories(backupPath);
                List<BackupTask> tasks = selectedTasks == null ? Collections.emptyList() : new ArrayList<>(selectedTasks);
                // Tasks are indexed by key. Null tasks and null keys are dropped, and with
                // duplicate keys the last task wins because TreeMap.put replaces the earlier
                // value.
                Map<String, BackupTask> taskMap = new TreeMap<>();
                for (BackupTask task : tasks) {
                    if (task != null && task.getKey() != null) {
                        taskMap.put(task.getKey(), task);
                    }
                }
                // Only these keys run. A key that has no task in taskMap fails on its own with the
                // not-available message.
                List<String> keys = selectedTaskKeys == null
                    ? Collections.emptyList() : new ArrayList<>(selectedTaskKeys);

                BackupJob job = new BackupJob();
                job.setJobId(UUID.randomUUID());
                job.setName("Restore safety backup");
                job.setCreated(System.currentTimeMillis());
                job.setAppNameAndVersion(applicationVersion);
                job.setTaskKeys(keys);

                BackupContentInformation content = new BackupContentInformation();
                content.setPath(backupPath.toString());
                content.setStarted(System.currentTimeMillis());
                job.setContentInformation(content);

                BackupRunningStatus running = new BackupRunningStatus();
                running.setWaiting(false);
                running.setRunning(true);
                job.setRunningStatus(running);

                // The manifest is built from every available task, while completion statuses are
                // set only for the selected keys. manifest.getTask may return null for a key,
                // which the null checks below allow for.
                BackupTaskManifest manifest = BackupSettings.createTaskManifest(job, tasks);
                job.setTaskManifest(manifest);

                boolean successful = true;
                String diagnostic = null;
                for (String key : keys) {
                    BackupTask task = taskMap.get(key);
                    BackupTaskManifestEntry manifestEntry = manifest.getTask(key);
                    try {
                        if (task == null) {
                            throw new IOException("Selected safety-backup task is not available: " + key);
                        }
                        // Each key becomes a child folder of the backup. A key whose path leaves
                        // backupPath after normalization is rejected as a task error for that key.
                        Path payload = backupPath.resolve(key).normalize();
                        if (!payload.startsWith(backupPath)) {
                            throw new IOException("Safety-backup task path escaped the recovery workspace");
                        }
                        Files.createDirectories(payload);
                        task.execute(payload, running, content,
                            new ProgressUpdater(key, running, () -> { }));
                        // A task can report failure through the shared running status instead of
                        // throwing. The recorded error is rethrown here so both kinds of failure
                        // take the same catch path.
                        if (running.getTaskErrors().containsKey(key)) {
                            throw new IOException(running.getTaskErrors().get(key));
                        }
                        if (manifestEntry != null) {
                            manifestEntry.setCompletionStatus(BackupTaskCompletionStatus.SUCCESS);
                        }
                    } catch (Throwable taskError) {
                        successful = false;
                        String error = StringFunctions.getUserFriendlyErrorMessage(taskError);
                        if (diagnostic == null) {
                            diagnostic = error;
                        }
                        running.addTaskError(key, error);
                        if (manifestEntry != null) {
                            manifestEntry.setCompletionStatus(BackupTaskCompletionStatus.FAILED);
                            manifestEntry.addDiagnostic(error);
                        }
                    }
                }

                running.setRunning(false);
                // finished is true only when every key succeeded, and
                // SafetyBackupResult.isSuccessful relies on that flag.
                running.setFinished(successful);
                content.setEnded(System.currentTimeMillis());
                content.setDuration(content.getEnded() - content.getStarted());
                // backup.information and the manifest are written after failures too, so a partial
                // safety backup can still be recognised and kept by keepSafetyBackup.
                try (OutputStream output = Files.newOutputStream(backupPath.resolve("backup.information"))) {
                    BackupSettings.writeBackupInformation(output, job);
                }
                BackupSettings.writeTaskManifest(backupPath, manifest);
                return new SafetyBackupResult(job, backupPath, diagnostic);
            };
        }
    }

    public RestoreCoordinator() {
        // Production wiring: the plugin-backed defaults plus a new staging helper and queue
        // planner.
        this(RestoreCoordinatorDefaults.createTaskCatalog(),
                RestoreCoordinatorDefaults.createPluginController(),
                RestoreCoordinatorDefaults.createSetupController(),
                RestoreCoordinatorDefaults.createRestartController(),
                RestoreCoordinatorDefaults.createClock(),
            new RestoreStaging(), new RestoreQueuePlanner(), RestoreCoordinatorDefaults.createSafetyBackupExecutor());
    }

    /** Creates a coordinator with the given collaborators. */
    public RestoreCoordinator(RestoreTaskCatalog pTaskCatalog, RestorePluginController pPluginController,
            RestoreSetupController pSetupController, RestoreRestartController pRestartController,
            RestoreClock pClock, RestoreStaging pImporter, RestoreQueuePlanner pQueuePlanner,
            SafetyBackupExecutor pSafetyBackupExecutor) {
        // Every collaborator is required; a null one fails construction with an
        // IllegalArgumentException that names the argument.
        taskCatalog = requireNonNull(pTaskCatalog, "taskCatalog");
        pluginController = requireNonNull(pPluginController, "pluginController");
        setupController = requireNonNull(pSetupController, "setupController");
        restartController = requireNonNull(pRestartController, "restartController");
        clock = requireNonNull(pClock, "clock");
        importer = requireNonNull(pImporter, "importer");
        queuePlanner = requireNonNull(pQueuePlanner, "queuePlanner");
        safetyBackupExecutor = requireNonNull(pSafetyBackupExecutor, "safetyBackupExecutor");
    }

    /**
     * Returns empty without creating a store when no store is cached and no workspace pointer is
     * published. Otherwise openPlanStore creates or reuses the store and the plan is loaded from
     * it.
     */
    public Optional<RestorePlan> currentPlan() throws IOException {
        // After a restart the plan is found through the durable pointer.
        return planStore == null && RestorePlanStore.findActiveWorkspace().isEmpty()
            ? Optional.empty() : openPlanStore().load();
    }

    /**
     * Clears an inactive persisted restore result and removes its workspace.
     */
    public synchronized boolean dismissRestore(String restoreId) throws IOException {
        // A null or blank id is rejected with an IOException instead of being treated as a
        // non-matching id.
        if (restoreId == null || restoreId.trim().isEmpty()) {
            throw new IOException("A restore id is required to dismiss the restore result");
        }
        // With no cached store, one is opened only if a pointer is published, so a result left
        // over from before a restart can still be dismissed.
        RestorePlanStore store = planStore;
        if (store == null) {
            if (RestorePlanStore.findActiveWorkspace().isEmpty()) {
                return false;
            }
            store = new RestorePlanStore();
            planStore = store;
        }
        Optional<RestorePlan> optionalPlan = store.load();
        // A different restore id returns false, so a dismiss request based on an outdated view
        // changes nothing.
        if (optionalPlan.isEmpty() || !restoreId.equals(optionalPlan.get().getRestoreId())) {
            return false;
        }
        RestoreStatus status = optionalPlan.get().getStatus();
        // CREATED and RUNNING plans are refused. A PAUSED plan is abandoned before its workspace
        // is removed. Any other status is dismissed as it stands.
        if (status == RestoreStatus.CREATED || status == RestoreStatus.RUNNING) {
            throw new IOException("A restore that is still in progress cannot be dismissed");
        }
        if (status == RestoreStatus.PAUSED) {
            abandon("Restore was discarded by the operator");
        }
        // The order matters: the safety backup is moved out first, then the durable pointer and
        // the system property are released, and the workspace is deleted last. A failed delete
        // therefore leaves files behind, but no pointer to them.
        Path workspace = store.workspacePath().toAbsolutePath().normalize();
        keepSafetyBackup(optionalPlan.get(), workspace);
        store.releasePointer();
        try {
            // The property is cleared only when it names this workspace, so a pointer to any other
            // workspace is kept.
            if (isWorkspaceFor(System.getProperty("inet.maintenance.restore.workspace"), workspace)) {
                System.clearProperty("inet.maintenance.restore.workspace");
            }
        } catch (SecurityException e) {
            // A SecurityException from clearing the property is reported as an IOException, before
            // the workspace is deleted.
            throw new IOException("Restore workspace property cannot be released", e);
        }
        deleteWorkspace(workspace);
        planStore = null;
        return true;
    }

    /** Keeps a recovery safety backup as regular backup data when its workspace is retired. */
    private static void keepSafetyBackup(RestorePlan plan, Path workspace) throws IOException {
        // Nothing is kept when no safety path was recorded or no backup folder is configured. The
        // BackupSettings instance is only created when a safety path exists.
        String rawSafetyPath = plan.getPreflightData() == null ? null : plan.getPreflightData().getSafetyBackupPath();
        Path backupFolder = rawSafetyPath == null ? null : new BackupSettings().getBackupFolder();
        if (backupFolder == null) {
            return;
        }
        Path source = Path.of(rawSafetyPath);
        // Only a folder inside this workspace that holds backup.information is moved. A foreign
        // path, or a backup that never wrote its information file, is left for the workspace
        // deletion.
        if (!source.startsWith(workspace) || !Files.isRegularFile(source.resolve("backup.information"))) {
            return;
        }

        // The target is named restore-safety-backup-<restoreId>. If that name is taken, the
        // current milliseconds are appended, for example restore-safety-backup-abc-<millis>.
        Path target = backupFolder.resolve("restore-safety-backup-" + plan.getRestoreId());
        if (Files.exists(target)) {
            target = backupFolder.resolve(target.getFileName() + "-" + System.currentTimeMillis());
        }
        try {
            // An atomic move is tried first. When the file system refuses one, the tree is copied
            // instead, and the source copy then goes away with the workspace deletion in
            // dismissRestore.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            copyDirectoryTree(source, target);
        }
        LOG.info(logPrefix(plan) + "safety backup kept as regular backup " + target);
    }

    private static void copyDirectoryTree(Path source, Path target) throws IOException {
        // The directory structure is recreated first, and then regular files are copied with their
        // attributes. Other entries, such as symbolic links, are left out. Paths are rebuilt from
        // relativized strings so that source and target can belong to different path providers.
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes)
                    throws IOException {
                // For the source root the relative path is empty, so this creates target itself,
                // and the copy fails if target already exists.
                Files.createDirectory(target.resolve(source.relativize(directory).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                if (attributes.isRegularFile()) {
                    Files.copy(file, target.resolve(source.relativize(file).toString()),
                        StandardCopyOption.COPY_ATTRIBUTES);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Returns the plugin ids that must stay active while a started restore is in progress.
     */
    public Collection<String> getRequiredActivePluginIds() {
        // Collects every plugin the plan wants active. When a configuration task is queued, it
        // also adds each known task provider unless the plan explicitly wants that provider off.
        // For example, desired {a:true, b:false} with providers a, b and c gives [a, c]. A read
        // error is logged and gives an empty list.
        try {
            RestorePlanStore store = planStore;
            if (store == null) {
                if (RestorePlanStore.findActiveWorkspace().isEmpty()) {
                    return Collections.emptyList();
                }
                store = new RestorePlanStore();
                planStore = store;
            }
            Optional<RestorePlan> optionalPlan = store.load();
            // A plan that was created but never started, or one that has ended, requires no plugin
            // to stay active.
            if (optionalPlan.isEmpty() || optionalPlan.get().isTerminal()
                    || optionalPlan.get().getStatus() == RestoreStatus.CREATED) {
                return Collections.emptyList();
            }
            RestorePlan plan = optionalPlan.get();
            LinkedHashSet<String> pluginIds = new LinkedHashSet<>();
            for (Map.Entry<String, Boolean> activation : plan.getDesiredPluginActivation().entrySet()) {
                if (Boolean.TRUE.equals(activation.getValue())) {
                    pluginIds.add(activation.getKey());
                }
            }
            if (hasQueueEntryForPhase(plan, RestorePhase.CONFIG)) {
                for (RestoreQueueEntry entry : plan.getExecutionQueue()) {
                    String provider = entry.getProviderPluginId();
                    if (provider != null && !"UNKNOWN".equals(provider)
                            && !Boolean.FALSE.equals(plan.getDesiredPluginActivation().get(provider))) {
                        pluginIds.add(provider);
                    }
                }
            }
            return Collections.unmodifiableList(new ArrayList<>(pluginIds));
        } catch (IOException e) {
            LOG.error("Could not read restore plugin requirements", e);
            return Collections.emptyList();
        }
    }

    /** Whether a restore workspace is known or may be active. */
    public boolean hasActiveRestore() {
        // Any cached store counts as active, even when its plan has already ended. An unreadable
        // pointer also counts as active, so only a pointer known to be missing gives false.
        if (planStore != null) {
            return true;
        }
        try {
            return RestorePlanStore.findActiveWorkspace().isPresent();
        } catch (IOException e) {
            // an unreadable workspace pointer is treated as an active restore
            return true;
        }
    }

    /**
     * Stages a backup, validates the selected tasks, creates a selected-area safety backup if
     * requested and persists the complete plan.
     */
    public synchronized RestorePlan startRestore(BackupJob requestedBackup, Collection<String> selectedTaskKeys,
            RestoreConfirmation confirmation) throws IOException {
        // The cluster check comes first, so no workspace is created for an unsupported
        // persistence.
        if (pluginController.isNonFilePersistence()) {
            throw new IOException(
                "Cluster restore is not supported by the official Maintenance restore coordinator");
        }
        if (requestedBackup == null || requestedBackup.getContentInformation() == null) {
            throw new IOException("The selected backup does not contain content information");
        }
        // Throws "already active" if a plan that has not ended exists. Otherwise it drops the
        // pointer of a finished workspace, so the new pointer can be published.
        releaseCompletedWorkspace();
        RestoreConfirmation effectiveConfirmation = confirmation == null
            ? new RestoreConfirmation() : confirmation;
        // Read after the release, so a failed start restores exactly the pointer that was present
        // when this run began.
        String previousWorkspace = activeWorkspacePath();
        RestoreRunToken runToken = new RestoreRunToken();
        // Each run gets a workspace keyed by a new random UUID, so files of a failed attempt never
        // mix with those of another run.
        RestorePlanStore runStore = RestorePlanStore.forWorkspace(runToken.workspaceId);
        // Stays false until the plan is saved and published. Any exception before that makes the
        // finally block delete the new workspace and restore the previous pointer.
        boolean published = false;
        try {
            String sourcePath = requestedBackup.getContentInformation().getPath();
            if (sourcePath == null || sourcePath.trim().isEmpty()) {
                throw new IOException("The selected backup has no source path");
            }
            Path sourceBackup = Path.of(sourcePath).toAbsolutePath().normalize();
            // Throws INSUFFICIENT_STAGING_SPACE when there is no confirmation. With a confirmation
            // and too little space it returns false, and the restore then reads straight from the
            // source folder.
            boolean independentStaging = checkStagingSpace(sourceBackup, runStore.workspacePath(),
                effectiveConfirmation);
            RestoreStaging.StagedRestore staged = independentStaging
                ? importer.stageBackup(requestedBackup, runStore.workspacePath())
                : new RestoreStaging.StagedRestore(requestedBackup, null);
            RestorePlan plan = createRestorePlan(staged.getJob(), staged.getPath(), sourceBackup,
                selectedTaskKeys, runStore, effectiveConfirmation, independentStaging);
            // The plan is saved before the pointer is published, so a published pointer always
            // leads to a workspace that already holds a plan.
            runStore.save(plan);
            publishWorkspace(runStore);
            planStore = runStore;
            published = true;
            return plan;
        } finally {
            if (!published) {
                rollbackWorkspace(runStore, previousWorkspace);
            }
        }
    }

    /**
     * Imports the backup archive named by the restorebackupfile system property into a private
     * staging directory and persists a restore plan for it.
     */
    public synchronized RestorePlan startImportedRestore(RestoreConfirmation confirmation)
            throws IOException {
        // The archive path comes only from the restorebackupfile property, and it is checked even
        // before the persistence check.
        String archivePath = System.getProperty("restorebackupfile");
        if (archivePath == null || archivePath.trim().isEmpty()) {
            throw new IOException("No restore archive was supplied through restorebackupfile");
        }
        if (pluginController.isNonFilePersistence()) {
            throw new IOException(
                "Cluster restore is not supported by the official Maintenance restore coordinator");
        }
        releaseCompletedWorkspace();
        Path archive;
        try {
            // An unparsable archive path is reported as an IOException before any workspace is
            // created.
            archive = Path.of(archivePath).toAbsolutePath().normalize();
        } catch (RuntimeException e) {
            throw new IOException("The restore archive path is invalid", e);
        }
        RestoreRunToken runToken = new RestoreRunToken();
        String previousWorkspace = activeWorkspacePath();
        RestorePlanStore runStore = RestorePlanStore.forWorkspace(runToken.workspaceId);
        boolean published = false;
        try {
            BackupArchiveLimits defaultLimits = BackupArchiveLimits.fromSystemProperties();
            RestoreConfirmation effectiveConfirmation = confirmation == null
                ? new RestoreConfirmation() : confirmation;
            // Setting restorebackupfile.confirmed to true (case ignored) confirms low storage,
            // staging and safety-backup failure with one fixed reason. It does not skip the safety
            // backup.
            if (Boolean.getBoolean("restorebackupfile.confirmed")) {
                String reason = "The explicit system-property import was confirmed by the caller";
                effectiveConfirmation.confirmLowStorage(reason);
                effectiveConfirmation.confirmStaging(reason);
                effectiveConfirmation.confirmSafetyBackupFailure(reason);
            }
            // Default limits are used while free space exceeds the reserve. Below that, a
            // low-storage confirmation is required, and the limits are rebuilt without a space
            // reserve.
            BackupArchiveLimits limits = resolveArchiveLimits(defaultLimits, effectiveConfirmation,
                runStore.workspacePath());

            RestoreStaging.StagedRestore staged = importer.importArchive(archive, runStore.workspacePath(), limits);
            List<String> importedTaskKeys = staged.getJob().getTaskKeys();
            // Imported restores always count as independently staged and use every key the
            // imported job lists. An empty key list falls back to the manifest keys in
            // createRestorePlan.
            RestorePlan plan = createRestorePlan(staged.getJob(), staged.getPath(), archive,
                importedTaskKeys, runStore, effectiveConfirmation, true);
            runStore.save(plan);
            publishWorkspace(runStore);
            planStore = runStore;
            // The properties are cleared only after a successful publish, so after a failed import
            // they are still there for another attempt.
            clearRestoreProperties();
            published = true;
            return plan;
        } finally {
            if (!published) {
                rollbackWorkspace(runStore, previousWorkspace);
            }
        }
    }

    /** Starts the restore worker thread unless one is already running. */
    public void startAsync() {
        if (!coordinatorRunning.compareAndSet(false, true)) {
            return;
        }
        // Anything thrown by runRestore is logged and passed to handleCoordinatorFailure, and the
        // running flag is cleared in finally in every case.
        Thread coordinatorThread = new Thread(() -> {
            try {
                runRestore();
            } catch (Throwable e) {
                LOG.error("Restore coordinator stopped unexpectedly", e);
                handleCoordinatorFailure(e);
            } finally {
                coordinatorRunning.set(false);
            }
        }, "Maintenance Restore Coordinator");
        coordinatorThread.setPriority(Thread.MIN_PRIORITY);
        coordinatorThread.start();
    }

    /** Runs phases until completion, pause, or a persisted restart handoff. */
    public void runRestore() throws IOException {
        // Loads the plan, starts a CREATED one, and returns for paused or ended ones. It then runs
        // the preflight checks once before entering maintenance mode.
        RestorePlanStore runStore = openPlanStore();
        Optional<RestorePlan> optionalPlan = runStore.load();
        if (optionalPlan.isEmpty()) {
            return;
        }
        RestorePlan plan = optionalPlan.get();
        if (plan.isTerminal()) {
            notifyStateChanged();
            return;
        }
        if (plan.getStatus() == RestoreStatus.CREATED) {
            // startOrResume runs inside update, so the RUNNING status is persisted before any
            // check or task starts.
            plan = runStore.update(planToUpdate -> {
                planToUpdate.startOrResume();
                return planToUpdate;
            });
            LOG.info(logPrefix(plan) + "started in phase " + plan.getCurrentPhase());
        } else if (plan.isPaused()) {
            return;
        }
        // Preflight works on a fresh load because the plan may have just changed. A failed check
        // pauses the plan and returns before maintenance mode starts.
        if (!runPreflightChecks(runStore.load()
                .orElseThrow(() -> new IOException("Restore plan disappeared before execution")))) {
            return;
        }
        // Paired with finish through try/finally, so maintenance mode ends on every return and on
        // every exception from the loop.
        MaintenanceMode.start();
        try {
            while (true) {
                // Each pass reloads the plan, so a pause, abandon or restart handoff written by a
                // task, a handoff or another caller ends the loop before the next step.
                Optional<RestorePlan> optionalCurrent = runStore.load();
                if (optionalCurrent.isEmpty()) {
                    return;
                }
                RestorePlan currentPlan = optionalCurrent.get();
                if (currentPlan.isTerminal() || currentPlan.isPaused()) {
                    notifyStateChanged();
                    return;
                }
                // A pending expected restart stops the worker. After the restart, resumeOnStartup
                // continues the plan from the recorded handoff.
                if (currentPlan.isExpectedRestart() || currentPlan.getStatus() != RestoreStatus.RUNNING) {
                    return;
                }
                // advanceRestore returns false after a restart request, a pause, a failed wait or
                // completion.
                if (!advanceRestore(currentPlan)) {
                    return;
                }
            }
        } finally {
            MaintenanceMode.finish();
        }
    }

    /**
     * Resumes a persisted restore plan after the server started. Runs only once per coordinator
     * unless it failed.
     */
    public void resumeOnStartup() throws IOException {
        // Only the first call goes past this check, unless an earlier call failed and reset the
        // flag.
        if (!startupResumeStarted.compareAndSet(false, true)) {
            return;
        }
        try {
            RestorePlanStore runStore = openPlanStore();
            Optional<RestorePlan> optionalPlan = runStore.load();
            if (optionalPlan.isEmpty()) {
                return;
            }
            RestorePlan plan = optionalPlan.get();
            if (plan.isTerminal()) {
                notifyStateChanged();
                return;
            }
            boolean expectedRestart = plan.isExpectedRestart();
            // With an expected restart the plan is loaded by its restart request id. A running
            // plan without a handoff goes through loadActive. Any other status uses the plan as
            // loaded.
            Optional<RestorePlan> activePlan = expectedRestart
                ? runStore.loadByRestartRequest(plan.getRestartRequestId())
                : plan.getStatus() == RestoreStatus.RUNNING ? runStore.loadActive() : Optional.of(plan);
            // A plan interrupted during PREFLIGHT is discarded instead of resumed, and it is
            // reloaded so that its discarded state is seen below.
            if (activePlan.isPresent() && recoverInterruptedPreflight(activePlan.get())) {
                activePlan = currentPlan();
            }
            if (expectedRestart && activePlan.isPresent()) {
                RestorePlan resumedPlan = activePlan.get();
                LOG.info(logPrefix(resumedPlan) + "resumed after restart in phase "
                    + resumedPlan.getCurrentPhase());
            }
            // Only a running plan gets a worker. A paused, ended or discarded plan just triggers
            // notifyStateChanged.
            if (activePlan.isPresent() && activePlan.get().getStatus() == RestoreStatus.RUNNING) {
                startAsync();
            } else {
                notifyStateChanged();
            }
        } catch (IOException | RuntimeException e) {
            // Resetting the flag lets a later call retry after a read failure. The error is still
            // rethrown to the caller.
            startupResumeStarted.set(false);
            throw e;
        }
    }

    /** Discards a plan that was interrupted while still in the preflight phase. */
    private boolean recoverInterruptedPreflight(RestorePlan plan) throws IOException {
        if (plan == null) {
            return false;
        }
        // The plan must be in PREFLIGHT and either paused or running to qualify. The method
        // returns true only when it discarded the plan, so callers know to reload or stop.
        boolean interruptedPausedPreflight = plan.getStatus() == RestoreStatus.PAUSED
            && plan.getCurrentPhase() == RestorePhase.PREFLIGHT;
        boolean interruptedRunningPreflight = plan.getStatus() == RestoreStatus.RUNNING
            && plan.getCurrentPhase() == RestorePhase.PREFLIGHT;
        if (!interruptedPausedPreflight && !interruptedRunningPreflight) {
            return false;
        }
        discardPlan("Restore was interrupted during preflight backup preparation; the restore plan was discarded automatically");
        return true;
    }

    private void discardPlan(String reason) throws IOException {
        // A running plan is paused first and then abandoned, with both changes made inside a
        // single update call.
        openPlanStore().update(plan -> {
            if (plan.getStatus() == RestoreStatus.RUNNING) {
                plan.pause(reason);
            }
            plan.abandon(reason);
            return plan;
        });
        notifyStateChanged();
    }

    /**
     * Discards the current plan if no restore task has started yet.
     */
    public boolean discardIfUnstarted() throws IOException {
        // Returns false with no change when there is no plan or canDiscard refuses it.
        Optional<RestorePlan> optionalPlan = currentPlan();
        if (optionalPlan.isEmpty() || !canDiscard(optionalPlan.get())) {
            return false;
        }
        discardPlan("Restore was discarded by the operator before the first restore task");
        return true;
    }

    private boolean canDiscard(RestorePlan plan) {
        RestorePhase phase = plan.getCurrentPhase();
        // Only PREFLIGHT and PRE_SETUP_SPECIAL qualify, since tasks of the later phases may
        // already have changed data.
        if (phase != RestorePhase.PREFLIGHT && phase != RestorePhase.PRE_SETUP_SPECIAL) {
            return false;
        }
        // A plan without task results returns false. Otherwise every result must still be PENDING,
        // and the plan must be running or paused.
        if (plan.getTaskResults().isEmpty()) {
            return false;
        }
        for (RestoreTaskResult result : plan.getTaskResults()) {
            if (result.getStatus() != RestoreTaskStatus.PENDING) {
                return false;
            }
        }
        return plan.getStatus() == RestoreStatus.RUNNING || plan.isPaused();
    }

    /**
     * Approves retries for every failed task after an explicit operator action, then starts an
     * async worker.
     */
    public void resumePaused(String restoreId) throws IOException {
        // The plan is updated before the worker starts, so the worker sees the resumed status and
        // the approved retries.
        applyOperatorResume(restoreId);
        startAsync();
    }

    synchronized void applyOperatorResume(String restoreId) throws IOException {
        RestorePlan plan = openPlanStore().update(planToUpdate -> {
            // The check runs inside update, so the IllegalStateException is thrown on the current
            // persisted plan, not on a copy the caller displayed.
            if (!planToUpdate.getRestoreId().equals(restoreId) || !planToUpdate.isPaused()) {
                throw new IllegalStateException("Only the displayed paused restore can be resumed");
            }
            // Approving every unapproved FAILED result lets runNextTaskOfPhase,
            // hasPendingTaskInPhase and nextPhaseAfterPending treat those tasks as runnable again.
            for (RestoreTaskResult result : planToUpdate.getTaskResults()) {
                if (result.getStatus() == RestoreTaskStatus.FAILED && !result.isRetryApproved()) {
                    planToUpdate.approveTaskRetry(result.getTaskKey(), "Resumed by the operator");
                }
            }
            planToUpdate.startOrResume();
            return planToUpdate;
        });
        LOG.info(logPrefix(plan) + "resumed by the operator in phase " + plan.getCurrentPhase());
    }

    /** Abandons the current restore plan. */
    public void abandon(String reason) throws IOException {
        // No status check happens here; plan.abandon decides which states it accepts.
        openPlanStore().update(plan -> {
            plan.abandon(reason);
            return plan;
        });
        notifyStateChanged();
    }

    /** Executes one step of the current phase; returns whether the worker should continue. */
    private boolean advanceRestore(RestorePlan plan) throws IOException {
        // Each phase does one unit of work and then moves currentPhase through advancePhase.
        // Returning true loops again, and returning false ends the worker.
        RestorePlanStore runStore = openPlanStore();
        switch (plan.getCurrentPhase()) {
            case PREFLIGHT:
                // PREFLIGHT moves to CONFIG only when a configuration task is queued, and
                // otherwise goes straight to PRE_SETUP_SPECIAL.
                advancePhase(runStore, planToUpdate -> hasQueueEntryForPhase(planToUpdate, RestorePhase.CONFIG)
                    ? RestorePhase.CONFIG : RestorePhase.PRE_SETUP_SPECIAL);
                return true;
            case CONFIG: {
                // CONFIG always ends the worker. If the plan is still running without a pending
                // handoff after its task, a restart is requested that continues in
                // PRE_SETUP_SPECIAL. Otherwise the plan was paused or a handoff is already
                // pending.
                runNextTaskOfPhase(RestorePhase.CONFIG);
                RestorePlan configPlan = runStore.load()
                    .orElseThrow(() -> new IOException("Restore plan disappeared after configuration restore"));
                if (!configPlan.isPaused() && !configPlan.isExpectedRestart()) {
                    if (!isRunningAndNotRestarting()) {
                        return false;
                    }
                    requestRestart(RestorePhase.PRE_SETUP_SPECIAL, "Configuration restore restart");
                    return false;
                }
                return false;
            }
            case PRE_SETUP_SPECIAL:
                runNextTaskOfPhase(RestorePhase.PRE_SETUP_SPECIAL);
                if (!isRunningAndNotRestarting()) {
                    return false;
                }
                // PRE_SETUP_SPECIAL runs one task per pass and stays in the phase while a pending
                // or retry-approved task remains, then moves to SETUP.
                advancePhase(runStore, planToUpdate ->
                    hasPendingTaskInPhase(planToUpdate, RestorePhase.PRE_SETUP_SPECIAL)
                        ? RestorePhase.PRE_SETUP_SPECIAL : RestorePhase.SETUP);
                return true;
            case SETUP:
                // SETUP continues only when the setup finished or is absent. The next phase is the
                // first of USERS, STANDARD and BACKUP_SETTINGS that still has work, or
                // FINALIZATION.
                if (awaitSetup() && isRunningAndNotRestarting()) {
                    advancePhase(runStore, this::nextPhaseAfterPending);
                    return true;
                }
                return false;
            case USERS:
                // USERS and STANDARD run one task per pass and let nextPhaseAfterPending choose
                // again, so the worker stays in a phase until its tasks are done.
                runNextTaskOfPhase(RestorePhase.USERS);
                if (!isRunningAndNotRestarting()) {
                    return false;
                }
                advancePhase(runStore, this::nextPhaseAfterPending);
                return true;
            case STANDARD:
                runNextTaskOfPhase(RestorePhase.STANDARD);
                if (!isRunningAndNotRestarting()) {
                    return false;
                }
                advancePhase(runStore, this::nextPhaseAfterPending);
                return true;
            case BACKUP_SETTINGS:
                // BACKUP_SETTINGS runs one task per pass and then moves to FINALIZATION without
                // checking for more pending tasks in the phase.
                runNextTaskOfPhase(RestorePhase.BACKUP_SETTINGS);
                if (!isRunningAndNotRestarting()) {
                    return false;
                }
                advancePhase(runStore, planToUpdate -> RestorePhase.FINALIZATION);
                return true;
            case FINALIZATION:
                // If any task after SETUP was attempted, the phase becomes FINAL_RESTART and a
                // restart is requested. Otherwise the final state is validated and the restore
                // completes without a restart.
                if (hasAttemptedTaskAfterSetup(plan)) {
                    advancePhase(runStore, planToUpdate -> RestorePhase.FINAL_RESTART);
                    requestRestart(RestorePhase.FINAL_RESTART, "Final restore restart");
                    return false;
                }
                if (!validateFinalState()) {
                    return false;
                }
                finalizeRestore();
                return false;
            case FINAL_RESTART:
                // After the final restart, the setup is awaited again and the state validated
                // before completion. Any failed check has already paused the plan or is waiting
                // for a handoff.
                if (awaitSetup() && isRunningAndNotRestarting() && validateFinalState()) {
                    finalizeRestore();
                    return false;
                }
                return false;
            default:
                throw new IOException("Unsupported restore phase " + plan.getCurrentPhase());
        }
    }

    private void advancePhase(RestorePlanStore runStore, Function<RestorePlan, RestorePhase> nextPhase)
            throws IOException {
        // The next phase is computed from the plan as loaded inside update, not from the caller's
        // copy. The AtomicReference carries the old phase out of the lambda, so only a real change
        // is logged.
        AtomicReference<RestorePhase> previousPhase = new AtomicReference<>();
        RestorePlan updatedPlan = runStore.update(planToUpdate -> {
            previousPhase.set(planToUpdate.getCurrentPhase());
            planToUpdate.setCurrentPhase(nextPhase.apply(planToUpdate));
            return planToUpdate;
        });
        if (previousPhase.get() != updatedPlan.getCurrentPhase()) {
            LOG.info(logPrefix(updatedPlan) + "phase changed from " + previousPhase.get() + " to "
                + updatedPlan.getCurrentPhase());
        }
    }

    /** Executes the first pending task of the given phase. */
    private void runNextTaskOfPhase(RestorePhase phase) throws IOException {
        // Picks the first queue entry of the phase that is PENDING, or FAILED with an approved
        // retry. It then checks, in order, the provider, the catalog, the manifest hash, the
        // manifest FAILED mark, version support and the payload folder. Each check that fails
        // records its outcome and returns, so one call settles at most one task.
        RestorePlanStore runStore = openPlanStore();
        RestorePlan plan = runStore.load()
            .orElseThrow(() -> new IOException("Restore plan disappeared during execution"));
        RestoreQueueEntry nextEntry = null;
        for (RestoreQueueEntry entry : plan.getExecutionQueue()) {
            if (entry.getPhase() != phase) {
                continue;
            }
            RestoreTaskResult result = findTaskResult(plan, entry.getTaskKey());
            if (result.getStatus() == RestoreTaskStatus.PENDING
                    || result.getStatus() == RestoreTaskStatus.FAILED && result.isRetryApproved()) {
                nextEntry = entry;
                break;
            }
        }
        // No runnable entry means the phase is done, and the caller's next-phase function moves
        // on.
        if (nextEntry == null) {
            return;
        }

        String taskKey = nextEntry.getTaskKey();
        String providerId = nextEntry.getProviderPluginId();
        boolean hasKnownProvider = providerId != null && !"UNKNOWN".equals(providerId);
        // A provider pinned active for the restore is never skipped here, even when the restored
        // configuration turns it off.
        boolean isPinnedProvider = hasKnownProvider
            && Boolean.TRUE.equals(plan.getTemporaryPinnedPluginActivation().get(providerId));
        // Example: provider p with desired {p:false} and no pin is marked SKIPPED. With the pin
        // {p:true}, the task runs instead.
        if (hasKnownProvider && !isPinnedProvider
                && Boolean.FALSE.equals(plan.getDesiredPluginActivation().get(providerId))) {
            // the provider is inactive after the restore: the task is skipped, not failed
            runStore.update(planToUpdate -> {
                planToUpdate.markTaskSkipped(taskKey, "Plugin provider '" + providerId
                    + "' is disabled in the restored configuration; the backup task remains documented "
                    + "and was skipped");
                return planToUpdate;
            });
            return;
        }

        Map<String, BackupTask> availableTasks = new TreeMap<>();
        for (BackupTask availableTask : taskCatalog.tasks()) {
            if (availableTask != null && availableTask.getKey() != null) {
                availableTasks.put(availableTask.getKey(), availableTask);
            }
        }
        BackupTask task = availableTasks.get(nextEntry.getTaskKey());
        if (task == null) {
            // A missing task is always marked skipped. The plan is also paused when its provider
            // is meant to be active. A null provider, or one with no desired entry, counts as not
            // required.
            boolean requiredProviderMissing = providerId != null
                && plan.getDesiredPluginActivation().getOrDefault(providerId, Boolean.FALSE);
            String reason = requiredProviderMissing
                ? "Task provider '" + providerId + "' is active in the restored configuration but is not available"
                : "Task provider is disabled or not installed in the restored configuration";
            runStore.update(planToUpdate -> {
                planToUpdate.markTaskSkipped(taskKey, reason);
                if (requiredProviderMissing) {
                    planToUpdate.pause(reason);
                }
                return planToUpdate;
            });
            return;
        }

        // Tasks read from the staged copy when one exists, and otherwise from the original backup
        // folder.
        Path stagedBackupPath = Path.of(plan.getStagedBackupPath() == null
            ? plan.getSourceBackupPath() : plan.getStagedBackupPath()).toAbsolutePath().normalize();
        BackupTaskManifest backupManifest;
        // The manifest is compared with the hash saved at plan time before every task, so a backup
        // changed after preflight pauses the restore before anything is written.
        try {
            backupManifest = readAndVerifyManifest(plan, stagedBackupPath);
        } catch (IOException e) {
            pause("Restore manifest could not be validated before task mutation: " + e.getMessage());
            return;
        }
        BackupTaskManifestEntry manifestEntry =
            backupManifest == null ? null : backupManifest.asMap().get(taskKey);
        // Each failed check marks the task running and then failed, so it ends with the same
        // result history as a task that failed while executing, and the plan is paused for the
        // operator.
        if (manifestEntry != null && manifestEntry.getCompletionStatus() == BackupTaskCompletionStatus.FAILED) {
            String reason = "Backup manifest marks task '" + taskKey + "' as FAILED; the task is not executable";
            runStore.update(planToUpdate -> {
                planToUpdate.markTaskRunning(taskKey);
                planToUpdate.markTaskFailed(taskKey, reason);
                planToUpdate.pause(reason);
                return planToUpdate;
            });
            return;
        }

        Version backupVersion = backupVersionOf(plan);
        if (!task.isVersionSupportedForRestore(backupVersion)) {
            String reason = "Task does not support restoring backup version " + backupVersion;
            runStore.update(planToUpdate -> {
                planToUpdate.markTaskRunning(taskKey);
                planToUpdate.markTaskFailed(taskKey, reason);
                planToUpdate.pause(reason);
                return planToUpdate;
            });
            return;
        }

        // The payload must be a real directory inside the backup root, checked without following
        // links. A key that resolves outside the root is reported as missing.
        Path payload = stagedBackupPath.resolve(nextEntry.getTaskKey()).normalize();
        if (!payload.startsWith(stagedBackupPath) || !Files.isDirectory(payload, LinkOption.NOFOLLOW_LINKS)) {
            String reason = "Backup payload directory is missing: " + taskKey;
            runStore.update(planToUpdate -> {
                planToUpdate.markTaskRunning(taskKey);
                planToUpdate.markTaskFailed(taskKey, reason);
                planToUpdate.pause(reason);
                return planToUpdate;
            });
            return;
        }

        // RUNNING is persisted before the task executes, so an interruption during the task leaves
        // a visible running result.
        runStore.update(planToUpdate -> {
            planToUpdate.markTaskRunning(taskKey);
            return planToUpdate;
        });
        BackupRunningStatus status = new BackupRunningStatus();
        status.setWaiting(false);
        status.setRunning(true);
        try {
            ProgressUpdater progressUpdater = new ProgressUpdater(taskKey, status, () -> {
            });
            // A configuration restore must be done by ConfigurationTask, which returns the
            // backup's plugin activation map instead of applying it. That map is recorded in the
            // plan and then merged with the pinned plugins before it is persisted.
            if (phase == RestorePhase.CONFIG) {
                if (!(task instanceof ConfigurationTask configurationTask)) {
                    throw new IOException(
                        "The official configuration task cannot defer plugin activation safely");
                }
                String pluginActivationJson = configurationTask.restoreWithPluginState(payload,
                    status, progressUpdater, backupVersion);
                Map<String, Boolean> deferredPlugins =
                    parsePluginActivation(pluginActivationJson);
                RestorePlan updated = runStore.update(planToUpdate -> {
                    planToUpdate.applyRestoredPluginActivation(deferredPlugins);
                    return planToUpdate;
                });
                pluginController.mergePluginActivation(deferredPlugins,
                    updated.getTemporaryPinnedPluginActivation());
            } else {
                task.restore(payload, status, progressUpdater, backupVersion);
            }

            status.setRunning(false);
            runStore.update(planToUpdate -> {
                planToUpdate.markTaskSuccess(taskKey);
                return planToUpdate;
            });
        } catch (Throwable e) {
            status.setRunning(false);
            String message = StringFunctions.getUserFriendlyErrorMessage(e);
            runStore.update(planToUpdate -> {
                planToUpdate.markTaskFailed(taskKey, message);
                planToUpdate.pause(phase == RestorePhase.CONFIG
                    ? "Configuration restore failed and requires recovery: " + message : message);
                return planToUpdate;
            });
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Boolean> parsePluginActivation(String pluginActivationJson) throws IOException {
        // Null JSON falls back to the default activation value. A value becomes true only when its
        // string form is "true" (case ignored), so null, numbers and other text read as false. A
        // parse error fails the configuration task with an IOException.
        String json = pluginActivationJson == null
            ? ConfigKey.PLUGINS_ACTIVATED.getDefault() : pluginActivationJson;
        Map<String, Boolean> activation = new LinkedHashMap<>();
        try {
            Map<String, Object> stored = new Json().fromJson(json, Map.class);
            if (stored != null) {
                for (Map.Entry<String, Object> entry : stored.entrySet()) {
                    if (entry.getKey() != null) {
                        activation.put(entry.getKey().toString(),
                            Boolean.parseBoolean(String.valueOf(entry.getValue())));
                    }
                }
            }
            return activation;
        } catch (RuntimeException e) {
            throw new IOException("The restored plugin activation configuration is invalid", e);
        }
    }

    private boolean awaitSetup() throws IOException {
        // Polls every 250 ms for at most 30 * 60,000 = 1,800,000 ms measured by the clock.
        // RESTART_REQUIRED returns false at once without pausing. A timeout or an interruption
        // pauses the plan.
        RestoreSetupState setup = setupController.startOrGetState(this::prepareSetupRestart);
        long deadline = clock.now() + 30 * 60_000L;
        while (setup.getStatus() == RestoreSetupState.Status.RUNNING
                || setup.getStatus() == RestoreSetupState.Status.RESTART_REQUIRED) {
            if (setup.getStatus() == RestoreSetupState.Status.RESTART_REQUIRED) {
                return false;
            }
            if (clock.now() >= deadline) {
                pause("Setup did not finish within the bounded restore wait: "
                    + describeSetupState(setup, "timeout"));
                return false;
            }
            try {
                // The state is fetched again after each sleep, passing the same handoff each time.
                clock.sleep(250);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before pausing, so code further up the worker thread
                // can still see the interruption.
                Thread.currentThread().interrupt();
                pause("Setup wait was interrupted");
                return false;
            }
            setup = setupController.startOrGetState(this::prepareSetupRestart);
        }
        // FAILED pauses the plan. IDLE counts as success but adds a plan warning, which
        // finalizeRestore can see among the plan's warnings.
        if (setup.getStatus() == RestoreSetupState.Status.FAILED) {
            pause("Setup failed during restore: " + describeSetupState(setup, "unknown setup error"));
            return false;
        }
        if (setup.getStatus() == RestoreSetupState.Status.IDLE) {
            openPlanStore().update(planToUpdate -> {
                planToUpdate.addWarning("No RestoreSetupExtension is available; setup was not run");
                return planToUpdate;
            });
        }
        return true;
    }

    private void requestRestart(RestorePhase nextPhase, String description)
            throws IOException {
        // A failed survival check has already paused the plan, so no restart is requested.
        if (!validateRestartSurvival()) {
            return;
        }
        // The expected restart and its continuation phase are persisted before the restart is
        // requested, so the next startup finds the handoff in the plan.
        RestorePlan plan = openPlanStore().update(planToUpdate -> {
            planToUpdate.prepareExpectedRestart(nextPhase);
            return planToUpdate;
        });
        String requestId = plan.getRestartRequestId();
        // A null request id means the plan did not take the handoff, so nothing is restarted.
        if (requestId == null) {
            return;
        }
        LOG.info(logPrefix(plan) + "restart prepared; continuation phase "
            + plan.getExpectedNextPhase());
        try {
            restartController.restart(requestId);
        } catch (Throwable e) {
            // A failed restart request pauses the plan with the caller's description and the error
            // text.
            pause(description + " could not be requested: " + StringFunctions.getUserFriendlyErrorMessage(e));
        }
    }

    /** Marks setup as resumable immediately before the external handoff starts. */
    private void prepareSetupRestart() throws IOException {
        // Runs when the setup extension invokes the handoff. It throws when the restore could not
        // continue after the restart, and that exception reaches the extension.
        if (!validateRestartSurvival()) {
            throw new IOException("Restore coordinator cannot survive the setup restart");
        }
        AtomicBoolean shouldLogPreparation = new AtomicBoolean();
        RestorePlan plan = openPlanStore().update(planToUpdate -> {
            // Repeated calls keep the first prepared restart. FINAL_RESTART continues in
            // FINAL_RESTART, and every other phase continues in SETUP.
            if (!planToUpdate.isExpectedRestart()) {
                planToUpdate.prepareExpectedRestart(planToUpdate.getCurrentPhase()
                    == RestorePhase.FINAL_RESTART ? RestorePhase.FINAL_RESTART : RestorePhase.SETUP);
                shouldLogPreparation.set(true);
            }
            return planToUpdate;
        });
        // The reloaded plan must show the handoff and must not be paused, otherwise the extension
        // gets an IOException with the status and pause reason.
        if (plan.isPaused() || !plan.isExpectedRestart()) {
            throw new IOException("Restore restart handoff was not prepared; restore is "
                + plan.getStatus() + ": " + plan.getPauseReason());
        }
        if (shouldLogPreparation.get()) {
            LOG.info(logPrefix(plan) + "restart prepared; continuation phase "
                + plan.getExpectedNextPhase());
        }
    }

    private boolean isRunningAndNotRestarting() throws IOException {
        // Reloads from the store, because a task, pause or handoff may have changed the plan since
        // the caller loaded it.
        RestorePlan plan = openPlanStore().load()
            .orElseThrow(() -> new IOException("Restore plan disappeared during restore"));
        return plan.getStatus() == RestoreStatus.RUNNING && !plan.isExpectedRestart();
    }

    /**
     * Runs before maintenance mode and before any task: restart survival, the manifest hash,
     * FAILED manifest entries, version support of each available task and the restored
     * AppDataPath. It stops at the first problem and pauses the plan.
     */
    private boolean runPreflightChecks(RestorePlan plan) throws IOException {
        if (!validateRestartSurvival()) {
            return false;
        }
        Path stagedBackupPath =
            Path.of(plan.getStagedBackupPath() == null ? plan.getSourceBackupPath() : plan.getStagedBackupPath())
                .toAbsolutePath().normalize();
        BackupTaskManifest backupManifest;
        try {
            backupManifest = readAndVerifyManifest(plan, stagedBackupPath);
        } catch (IOException e) {
            pause("Restore manifest preflight failed: " + e.getMessage());
            return false;
        }
        Map<String, BackupTask> availableTasks = new TreeMap<>();
        for (BackupTask availableTask : taskCatalog.tasks()) {
            if (availableTask != null && availableTask.getKey() != null) {
                availableTasks.put(availableTask.getKey(), availableTask);
            }
        }
        Version backupVersion = backupVersionOf(plan);
        for (RestoreQueueEntry queueEntry : plan.getExecutionQueue()) {
            BackupTaskManifestEntry manifestEntry =
                backupManifest == null ? null : backupManifest.asMap().get(queueEntry.getTaskKey());
            if (manifestEntry != null && manifestEntry.getCompletionStatus() == BackupTaskCompletionStatus.FAILED) {
                // pauseSilently writes no log line, unlike pause.
                pauseSilently("Backup manifest marks selected task '" + queueEntry.getTaskKey()
                    + "' as FAILED; restore is paused before mutation");
                return false;
            }
            BackupTask task = availableTasks.get(queueEntry.getTaskKey());
            // Tasks missing from the catalog are not rejected here. runNextTaskOfPhase decides
            // whether to skip them or pause.
            if (task != null && !task.isVersionSupportedForRestore(backupVersion)) {
                pauseSilently("Selected task '" + queueEntry.getTaskKey()
                    + "' does not support backup version " + backupVersion);
                return false;
            }
        }
        if (!validateAppDataPath(plan, stagedBackupPath)) {
            return false;
        }
        // A final reload confirms that nothing paused the plan or prepared a restart during the
        // checks.
        return isRunningAndNotRestarting();
    }

    /** Prevents an unusable configured path from entering the configuration restore. */
    private boolean validateAppDataPath(RestorePlan plan, Path stagedBackupPath) throws IOException {
        // Applies only when a configuration task is queued. AppDataPath is read from the single
        // properties file in the backup's general.configuration folder, and a blank value is
        // accepted.
        if (!hasQueueEntryForPhase(plan, RestorePhase.CONFIG)) {
            return true;
        }
        String configuredPath;
        try {
            Path configuration = stagedBackupPath.resolve("general.configuration").normalize();
            if (!configuration.startsWith(stagedBackupPath)) {
                throw new IOException("Configuration backup path escapes the restore root");
            }
            configuredPath = loadConfigurationBackup(configuration)
                .getProperty(ConfigKey.APP_DATA_PATH.getKey());
        } catch (IOException | RuntimeException e) {
            pauseSilently("Restored AppDataPath could not be inspected before configuration restore: "
                + StringFunctions.getUserFriendlyErrorMessage(e));
            return false;
        }
        if (configuredPath == null || configuredPath.trim().isEmpty()) {
            return true;
        }

        Path target;
        try {
            // The path is created when missing, and it counts as usable only when a temporary file
            // can be created in it and then deleted.
            target = Path.of(configuredPath.trim()).toAbsolutePath().normalize();
            Files.createDirectories(target);
            if (!Files.isDirectory(target) || !Files.isWritable(target)) {
                throw new IOException("path is not a writable directory");
            }
            Path probe = null;
            try {
                probe = Files.createTempFile(target, ".maintenance-restore-", ".tmp");
            } finally {
                if (probe != null) {
                    Files.deleteIfExists(probe);
                }
            }
        } catch (IOException | RuntimeException e) {
            pauseSilently("Restored AppDataPath '" + configuredPath
                + "' is not usable; configuration restore was not started: "
                + StringFunctions.getUserFriendlyErrorMessage(e));
            return false;
        }
        // Once the configuration task has succeeded, later runs require the live AppDataPath
        // property to lie inside the restored path. For example, restored /data with active
        // /data/app passes, while active /other pauses. A blank live property passes.
        if (findTaskResult(plan, "general.configuration").getStatus() == RestoreTaskStatus.SUCCESS) {
            String activePersistencePath = System.getProperty(ConfigKey.APP_DATA_PATH.getKey());
            if (activePersistencePath != null && !activePersistencePath.trim().isEmpty()) {
                try {
                    if (Path.of(activePersistencePath.trim()).toAbsolutePath().normalize().startsWith(target)) {
                        return true;
                    }
                    pauseSilently("Core did not select restored AppDataPath '" + configuredPath
                        + "' after restart; active persistence is '" + activePersistencePath + "'");
                    return false;
                } catch (RuntimeException e) {
                    pauseSilently("Core reported an invalid active persistence path after restoring AppDataPath '"
                        + configuredPath + "': " + StringFunctions.getUserFriendlyErrorMessage(e));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Verifies that the restore can survive the restart after the configuration restore. The
     * plugin check is delegated to the plugin controller.
     */
    private boolean validateRestartSurvival() throws IOException {
        RestorePlan plan = openPlanStore().load()
            .orElseThrow(() -> new IOException("Restore plan disappeared during restart-survival validation"));
        // No check is needed when no configuration task is queued or AppDataPath stays the same.
        // Otherwise the plugin controller decides.
        if (!hasQueueEntryForPhase(plan, RestorePhase.CONFIG) || isConfigPathUnchanged(plan)) {
            return true;
        }
        String blocker;
        try {
            // Any Throwable from the controller becomes a blocker message. A null or blank message
            // means there is no blocker.
            blocker = pluginController.getRestartSafetyError();
        } catch (Throwable e) {
            blocker = "Maintenance restart-survival check failed: "
                + StringFunctions.getUserFriendlyErrorMessage(e);
        }
        if (blocker == null || blocker.trim().isEmpty()) {
            return true;
        }
        pauseSilently(blocker);
        return false;
    }

    private boolean isConfigPathUnchanged(RestorePlan plan) {
        // Compares AppDataPath between the pre-restore snapshot and the backup's configuration. A
        // missing snapshot, a path outside the backup root or a read error returns false, which
        // forces the plugin check.
        RestorePreflightData preflight = plan.getPreflightData();
        if (preflight == null || preflight.getOriginalConfigurationPath() == null) {
            return false;
        }
        Path backup = Path.of(plan.getStagedBackupPath() == null ? plan.getSourceBackupPath()
            : plan.getStagedBackupPath()).toAbsolutePath().normalize();
        Path backupConfig = backup.resolve("general.configuration").normalize();
        if (!backupConfig.startsWith(backup)) {
            return false;
        }
        try {
            Properties original =
                loadPropertiesFile(Path.of(preflight.getOriginalConfigurationPath()).toAbsolutePath().normalize());
            Properties restored = loadConfigurationBackup(backupConfig);
            return samePath(original.getProperty(ConfigKey.APP_DATA_PATH.getKey()),
                restored.getProperty(ConfigKey.APP_DATA_PATH.getKey()));
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static Properties loadPropertiesFile(Path pathToFile) throws IOException {
        // Symbolic links and anything that is not a regular file are refused before loading.
        if (!Files.isRegularFile(pathToFile, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Configuration snapshot is not a regular file");
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(pathToFile)) {
            properties.load(input);
        }
        return properties;
    }

    private static Properties loadConfigurationBackup(Path configurationDirectory) throws IOException {
        Path propertiesFile = null;
        // Exactly one regular file with a .properties suffix (case ignored) must be in the folder.
        // Other files are ignored, and zero or several matches fail.
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(configurationDirectory)) {
            for (Path entry : entries) {
                if (!Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)
                        || !entry.getFileName().toString().toLowerCase().endsWith(".properties")) {
                    continue;
                }
                if (propertiesFile != null) {
                    throw new IOException("Configuration backup contains multiple properties files");
                }
                propertiesFile = entry;
            }
        }
        if (propertiesFile == null) {
            throw new IOException("Configuration backup contains no properties file");
        }
        return loadPropertiesFile(propertiesFile);
    }

    static boolean samePath(String left, String right) {
        // Null and blank values equal each other and differ from any path. Other values are
        // compared as absolute normalized paths, so "a/../b" and "./b" match. An invalid path
        // falls back to comparing the trimmed strings.
        String normalizedLeft = left == null ? "" : left.trim();
        String normalizedRight = right == null ? "" : right.trim();
        if (normalizedLeft.isEmpty() || normalizedRight.isEmpty()) {
            return normalizedLeft.isEmpty() && normalizedRight.isEmpty();
        }
        try {
            return Path.of(normalizedLeft).toAbsolutePath().normalize()
                .equals(Path.of(normalizedRight).toAbsolutePath().normalize());
        } catch (RuntimeException e) {
            return normalizedLeft.equals(normalizedRight);
        }
    }

    /** Whether the version starts with the required version prefix; an empty requirement matches. */
    static boolean versionMatches(Version version, String requiredVersion) {
        // Matching is textual on the version's string form, so a requirement of "2.1" also matches
        // any form starting with "2.1", such as "2.10". A null version fails any non-empty
        // requirement.
        return requiredVersion == null || requiredVersion.trim().isEmpty()
            || version != null && version.toString().startsWith(requiredVersion.trim());
    }

    private BackupTaskManifest readAndVerifyManifest(RestorePlan plan, Path backupPath) throws IOException {
        BackupTaskManifest manifest;
        // With a sidecar, the manifest is reread from the backup folder. Without one, it is read
        // from the copy written to the workspace's manifest-contract folder when the plan was
        // created.
        if (plan.isManifestSidecarRequired()) {
            manifest = BackupSettings.readTaskManifest(backupPath);
            if (manifest == null) {
                throw new IOException("The canonical backup.manifest disappeared after preflight");
            }
        } else {
            manifest = BackupSettings.readTaskManifest(openPlanStore().workspacePath().resolve("manifest-contract"));
            if (manifest == null) {
                throw new IOException("The persisted legacy manifest contract is missing");
            }
        }
        // The manifest's JSON is hashed again and compared in constant time, as bytes, with the
        // hash stored in the plan.
        String currentHash = sha256Hex(new Json().toJson(manifest));
        if (!MessageDigest.isEqual(currentHash.getBytes(StandardCharsets.US_ASCII),
                plan.getManifestHash().getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException("The backup manifest changed after restore preflight");
        }
        if (plan.getStagedBackupPath() == null) {
            // an unstaged source must still contain only regular files
            measureBackupSize(backupPath);
        }
        return manifest;
    }

    private void pauseSilently(String reason) throws IOException {
        openPlanStore().update(planToUpdate -> {
            // A plan that has already ended or is already paused keeps its state and reason.
            if (!planToUpdate.isTerminal() && !planToUpdate.isPaused()) {
                planToUpdate.pause(reason);
            }
            return planToUpdate;
        });
        notifyStateChanged();
    }

    /**
     * Last check before completion. The setup must be COMPLETED or IDLE, and every task result
     * must have ended and not be FAILED, so SKIPPED passes. With a configuration restore, the
     * desired plugin activation is written and read back. Any Throwable pauses the plan.
     */
    private boolean validateFinalState() throws IOException {
        RestorePlan plan = openPlanStore().load()
            .orElseThrow(() -> new IOException("Restore plan disappeared during final validation"));
        if (plan.isExpectedRestart() || plan.getStatus() != RestoreStatus.RUNNING) {
            return false;
        }
        try {
            RestoreSetupState setup = setupController.startOrGetState(this::prepareSetupRestart);
            if (setup.getStatus() != RestoreSetupState.Status.COMPLETED
                    && setup.getStatus() != RestoreSetupState.Status.IDLE) {
                pause("Final restore validation found setup is not complete");
                return false;
            }
            for (RestoreTaskResult result : plan.getTaskResults()) {
                if (!result.getStatus().isTerminal()
                        || result.getStatus() == RestoreTaskStatus.FAILED) {
                    pause("Final restore validation found unfinished or failed task "
                        + result.getTaskKey());
                    return false;
                }
            }
            if (hasQueueEntryForPhase(plan, RestorePhase.CONFIG)) {
                pluginController.persistPluginActivation(plan.getDesiredPluginActivation());
                if (!pluginController.isPluginActivationPersisted(plan.getDesiredPluginActivation())) {
                    pause("Final restore validation could not prove the desired plugin activation/persistence state");
                    return false;
                }
            }
            return true;
        } catch (Throwable e) {
            pause("Final restore validation failed: " + StringFunctions.getUserFriendlyErrorMessage(e));
            return false;
        }
    }

    private synchronized void finalizeRestore() throws IOException {
        RestorePlanStore runStore = openPlanStore();
        RestorePlan currentPlan = runStore.load()
            .orElseThrow(() -> new IOException("Restore plan disappeared before finalization"));
        // The need for a cleanup restart is taken from the plan as loaded before completion is
        // written.
        boolean scheduleCleanupRestart = needsCleanupRestart(currentPlan);
        RestorePlan plan = runStore.update(planToUpdate -> {
            // Warnings come before skips, so a plan with both completes with warnings.
            if (!planToUpdate.getWarnings().isEmpty()) {
                planToUpdate.completeWithWarnings();
            } else if (planToUpdate.getTaskResults().stream()
                    .anyMatch(result -> result.getStatus() == RestoreTaskStatus.SKIPPED)) {
                planToUpdate.completeWithSkips();
            } else {
                planToUpdate.complete();
            }
            return planToUpdate;
        });
        LOG.info(logPrefix(plan) + "completed in phase " + plan.getCurrentPhase()
            + " with status " + plan.getStatus() + ": " + plan.getTerminalReason());
        if (scheduleCleanupRestart) {
            try {
                // The cleanup restart uses a new random id. A failure to request it is only
                // recorded as a terminal warning, because the plan has already completed.
                restartController.restart(UUID.randomUUID().toString());
            } catch (Throwable e) {
                LOG.error("The final cleanup restart could not be requested after Maintenance was restored inactive", e);
                runStore.update(planToUpdate -> {
                    planToUpdate.recordTerminalWarning("Final cleanup restart could not be requested after restore completion: "
                        + StringFunctions.getUserFriendlyErrorMessage(e));
                    return planToUpdate;
                });
            }
        }
        notifyStateChanged();
    }

    /**
     * Whether a temporarily pinned plugin must be inactive after the restore, which requires a
     * final restart.
     */
    static boolean needsCleanupRestart(RestorePlan plan) {
        // Example: pinned {maintenance:true, setupwizard:true} with desired {setupwizard:false}
        // returns true. A desired map without the id, or with true for it, returns false.
        if (plan == null) {
            return false;
        }
        Map<String, Boolean> desired = plan.getDesiredPluginActivation();
        for (String pluginId : plan.getTemporaryPinnedPluginActivation().keySet()) {
            if (Boolean.FALSE.equals(desired.get(pluginId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the manifest from the job, then the sidecar, then one derived from the catalog. It
     * picks the task keys from the explicit selection, then the job's keys, then the manifest's
     * keys, validates and de-duplicates them in order, and has the planner build the phased queue.
     * An empty queue fails the start.
     */
    private RestorePlan createRestorePlan(BackupJob backupJob, Path stagingPath, Path sourcePath,
            Collection<String> selectedTaskKeys, RestorePlanStore runStore, RestoreConfirmation confirmation,
            boolean independentStagingAvailable) throws IOException {
        BackupTaskManifest sidecarManifest =
            BackupSettings.readTaskManifest(stagingPath == null ? sourcePath : stagingPath);
        BackupTaskManifest manifest = backupJob.getTaskManifest();
        if (manifest == null) {
            // without a manifest in the job the sidecar is used, else one is derived from the tasks
            manifest = sidecarManifest == null ? BackupSettings.createTaskManifest(backupJob, taskCatalog.tasks())
                : sidecarManifest;
            backupJob.setTaskManifest(manifest);
        }
        List<String> requestedTaskKeys = new ArrayList<>();
        Collection<String> taskKeys = selectedTaskKeys == null || selectedTaskKeys.isEmpty()
            ? backupJob.getTaskKeys() : selectedTaskKeys;
        if ((taskKeys == null || taskKeys.isEmpty()) && manifest != null) {
            taskKeys = manifest.asMap().keySet();
        }
        if (taskKeys != null) {
            for (String key : taskKeys) {
                // Keys keep their first position, and each new key must pass
                // BackupSettings.validateTaskKey before it enters the request.
                if (key != null && !requestedTaskKeys.contains(key)) {
                    BackupSettings.validateTaskKey(key);
                    requestedTaskKeys.add(key);
                }
            }
        }
        List<RestoreQueueEntry> executionQueue = queuePlanner.planQueue(requestedTaskKeys, manifest,
            pluginController::dependencies, taskCatalog::isPreSetupSpecial);
        if (executionQueue.isEmpty()) {
            throw new IOException("The selected backup contains no restore tasks");
        }

        // Without a job id, the restore id is "backup-" plus the first 24 hex digits of the
        // SHA-256 of the source path, so the same folder always gives the same id.
        String restoreId = backupJob.getJobId() == null
            ? "backup-" + sha256Hex(sourcePath.toString()).substring(0, 24) : backupJob.getJobId().toString();

        // The hash covers the manifest that the later checks reread: the sidecar when there is one.
        String manifestHash = sha256Hex(new Json().toJson(sidecarManifest != null ? sidecarManifest : manifest));
        RestorePlan plan = RestorePlan.create(restoreId, manifestHash, sourcePath,
            independentStagingAvailable ? stagingPath : null, executionQueue);
        // Records which manifest readAndVerifyManifest must reread later: the backup folder's
        // sidecar, or the workspace copy.
        plan.setManifestSidecarRequired(sidecarManifest != null);
        // The manifest in use is copied into the workspace, so a backup without a sidecar can
        // still be checked against its hash later.
        Path manifestContract = runStore.workspacePath().resolve("manifest-contract");
        Files.createDirectories(manifestContract);
        BackupSettings.writeTaskManifest(manifestContract, manifest);
        plan.setBackupApplicationVersion(backupJob.getAppNameAndVersion());
        plan.setBackupSize(backupJob.getContentInformation() == null
            ? 0 : backupJob.getContentInformation().getSize());
        plan.setPreflightData(createPreflightData(runStore, backupJob, requestedTaskKeys, sourcePath,
            stagingPath, confirmation, independentStagingAvailable));
        // Must run after the queue is set, because it reads the queue's providers.
        plan.setDesiredPluginActivation(computeDesiredPluginActivation(plan));
        Map<String, Boolean> pinnedPlugins = new LinkedHashMap<>();
        // With a configuration restore, maintenance and the setup plugins are pinned active. After
        // the configuration task they are merged over the restored activation, and any that the
        // restored configuration turns off cause the cleanup restart at finalization.
        if (hasQueueEntryForPhase(plan, RestorePhase.CONFIG)) {
            pinnedPlugins.put("maintenance", Boolean.TRUE);
            Collection<String> setupPlugins = pluginController.getSetupPluginIds();
            if (setupPlugins != null) {
                for (String pluginId : setupPlugins) {
                    if (pluginId != null && !pluginId.trim().isEmpty()
                            && !"maintenance".equals(pluginId)) {
                        pinnedPlugins.put(pluginId, Boolean.TRUE);
                    }
                }
            }
        }
        plan.setTemporaryPinnedPluginActivation(pinnedPlugins);
        return plan;
    }

    private RestorePreflightData createPreflightData(RestorePlanStore runStore, BackupJob backupJob,
            Collection<String> selectedTaskKeys, Path sourcePath, Path stagingPath,
            RestoreConfirmation confirmation, boolean independentStagingAvailable) throws IOException {
        // The original-configuration snapshot is always written, because isConfigPathUnchanged
        // reads it later.
        RestorePreflightData preflight = new RestorePreflightData();
        Path originalConfiguration = runStore.workspacePath().resolve("original-configuration.properties");
        Path currentConfiguration = runStore.workspacePath().resolve("safety-configuration.properties");
        writePreflightSnapshot(originalConfiguration);
        preflight.setOriginalConfigurationPath(originalConfiguration.toAbsolutePath().normalize().toString());
        preflight.setSourcePersistenceDescription(sourcePath.toAbsolutePath().normalize().toString());
        preflight.setTargetPersistenceDescription(PersistenceDescriber.describePersistence());

        // Unless the user chose to continue without it, a configuration snapshot and a safety
        // backup of the selected areas are taken into the workspace before the plan is saved.
        if (!confirmation.isSafetyBackupSkipConfirmed()) {
            try {
                writePreflightSnapshot(currentConfiguration);
                SafetyBackupResult safetyBackup = safetyBackupExecutor.execute(runStore.workspacePath(),
                    selectedTaskKeys, taskCatalog.tasks(), describeApplication());
                if (safetyBackup != null && safetyBackup.getPath() != null) {
                    preflight.setSafetyBackupPath(safetyBackup.getPath().toAbsolutePath().normalize().toString());
                }
                // A safety backup that produced a folder but failed still records its path, so the
                // warning reads "incomplete" rather than "failed" and keepSafetyBackup can keep
                // it.
                if (safetyBackup == null || !safetyBackup.isSuccessful()) {
                    preflight.setSafetyBackupDiagnostic(safetyBackup == null || safetyBackup.getDiagnostic() == null
                        ? "The selected-area safety backup did not complete" : safetyBackup.getDiagnostic());
                }
            } catch (IOException e) {
                preflight.setSafetyBackupDiagnostic(
                    e.getMessage() == null ? "Safety backup failed" : e.getMessage());
            }
            if (preflight.getSafetyBackupDiagnostic() != null) {
                // Without the failure confirmation, the start aborts with SAFETY_BACKUP_FAILED,
                // and the start method's finally block removes the workspace, safety backup
                // included.
                if (!confirmation.isSafetyBackupFailureConfirmed()) {
                    throw restoreConfirmationError("SAFETY_BACKUP_FAILED",
                        "The selected-area safety backup failed; explicit confirmation is required to continue: "
                            + preflight.getSafetyBackupDiagnostic());
                }
                preflight.setWarnings(Collections.singletonList(preflight.getSafetyBackupPath() == null
                    ? "The selected-area safety backup failed; restore continued after explicit confirmation"
                    : "The selected-area safety backup is incomplete; restore continued after explicit confirmation"));
            }
        } else {
            preflight.setWarnings(Collections.singletonList(
                "No selected-area safety backup was requested; restore continued after explicit user choice"));
            preflight.setDiagnostics(Collections.singletonList(confirmation.getConfirmationReason()));
        }
        // Degraded staging records when and why it was confirmed, and adds its warning to any
        // existing list instead of replacing it.
        if (!independentStagingAvailable) {
            preflight.setDegradedStagingConfirmedAt(clock.now());
            preflight.setDegradedStagingConfirmationReason(confirmation.getConfirmationReason());
            List<String> warnings = new ArrayList<>(
                preflight.getWarnings() == null ? Collections.emptyList() : preflight.getWarnings());
            warnings.add("Restore continues without independent staging after explicit low-storage confirmation");
            preflight.setWarnings(warnings);
        } else if (preflight.getWarnings() == null) {
            preflight.setWarnings(Collections.emptyList());
        }
        // The preflight diagnostic is appended to any existing diagnostic, such as the skip
        // reason.
        List<String> diagnostics =
            new ArrayList<>(preflight.getDiagnostics() == null ? Collections.emptyList() : preflight.getDiagnostics());
        diagnostics.add("Preflight completed; source and target persistence were recorded");
        preflight.setDiagnostics(diagnostics);
        // The workspace folder name serves as the correlation id.
        preflight.setCorrelationId(runStore.workspacePath().getFileName().toString());
        return preflight;
    }

    /** Whether the staging volume can hold a copy of the backup plus the configured space reserve. */
    private boolean checkStagingSpace(Path backup, Path staging, RestoreConfirmation confirmation)
            throws IOException {
        // Required space is the backup size plus the configured reserve. For example, a 3 GB
        // backup with a 1 GB reserve needs 4 GB usable. Enough space returns true, which means a
        // staged copy. A staging or low-storage confirmation returns false, which means the source
        // is used directly. Otherwise a coded confirmation error is thrown.
        long size = measureBackupSize(backup);
        long reserve = BackupArchiveLimits.fromSystemProperties().getSpaceReserveBytes();
        // The comparison avoids overflow: the sum is computed only when it fits in a long, and
        // otherwise the requirement becomes Long.MAX_VALUE.
        long required = size > Long.MAX_VALUE - reserve ? Long.MAX_VALUE : size + reserve;
        if (Files.getFileStore(staging).getUsableSpace() >= required) {
            return true;
        }
        if (confirmation.isStagingConfirmed() || confirmation.isLowStorageConfirmed()) {
            return false;
        }
        throw restoreConfirmationError("INSUFFICIENT_STAGING_SPACE",
            "Insufficient free space for independent restore staging; explicit confirmation is required");
    }

    private static IOException restoreConfirmationError(String code, String message) {
        // The bracketed prefix, such as [RESTORE_CONFIRMATION:SAFETY_BACKUP_FAILED], names the
        // missing confirmation inside the message text.
        return new IOException("[RESTORE_CONFIRMATION:" + code + "] " + message);
    }

    /**
     * Sums the sizes of regular files and saturates at Long.MAX_VALUE. A symbolic link or special
     * file anywhere aborts with an IOException, so this also checks the content of unstaged
     * sources.
     */
    private long measureBackupSize(Path backupPath) throws IOException {
        if (!Files.isDirectory(backupPath, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(backupPath)) {
            throw new IOException("Backup source is not a regular directory");
        }
        long[] total = new long[] {0};
        Files.walkFileTree(backupPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                if (Files.isSymbolicLink(file) || attributes == null || !attributes.isRegularFile()) {
                    throw new IOException("Backup source contains an unsupported file: " + file);
                }
                long size = Files.size(file);
                if (size > Long.MAX_VALUE - total[0]) {
                    total[0] = Long.MAX_VALUE;
                } else {
                    total[0] += size;
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return total[0];
    }

    private String describeApplication() {
        // Returns the application name plus major.minor. Any failure falls back to "Maintenance".
        try {
            ApplicationDescription application = ApplicationDescription.get();
            return application.getApplicationName() + " " + application.getVersion().getMajor()
                + "." + application.getVersion().getMinor();
        } catch (Throwable ignored) {
            return "Maintenance";
        }
    }

    private void writePreflightSnapshot(Path target) throws IOException {
        // Writes the live configuration's properties and creates the workspace folder first if
        // needed.
        Files.createDirectories(target.getParent());
        try (OutputStream output = Files.newOutputStream(target)) {
            MaintenanceHelper.getCurrentConfiguration().getProperties().store(output,
                "Restore preflight snapshot");
        }
    }

    private String activeWorkspacePath() throws IOException {
        Optional<Path> active = RestorePlanStore.findActiveWorkspace();
        return active.isEmpty() ? null : active.get().toAbsolutePath().normalize().toString();
    }

    /** Releases the workspace of a finished previous restore; fails if a restore is still active. */
    private void releaseCompletedWorkspace() throws IOException {
        // Only a store whose plan has ended is released. The pointer and the system property are
        // cleared only when the pointer names that store's workspace, and the workspace files are
        // kept.
        RestorePlanStore previous = planStore;
        String pointedPath = activeWorkspacePath();
        if (previous == null && pointedPath != null && !pointedPath.trim().isEmpty()) {
            previous = new RestorePlanStore();
        }
        if (previous == null) {
            return;
        }
        Optional<RestorePlan> existing = previous.load();
        if (existing.isPresent() && !existing.get().isTerminal()) {
            throw new IOException("A restore plan is already active");
        }
        if (isWorkspaceFor(pointedPath, previous.workspacePath())) {
            // only a pointer to the previous workspace itself is released
            previous.releasePointer();
            try {
                System.clearProperty("inet.maintenance.restore.workspace");
            } catch (SecurityException e) {
                throw new IOException("Completed restore workspace pointer cannot be released", e);
            }
        }
        planStore = null;
    }

    private void rollbackWorkspace(RestorePlanStore uncommittedStore, String previousWorkspace) {
        // Undoes a start that failed before publishing. The previous pointer is restored only if
        // the pointer now names this workspace, and then the workspace is deleted. Failures of
        // these steps are logged instead of thrown, so the start method's original exception still
        // propagates.
        Path workspace = uncommittedStore.workspacePath().toAbsolutePath().normalize();
        try {
            if (isWorkspaceFor(activeWorkspacePath(), workspace)) {
                uncommittedStore.releasePointer();
                if (previousWorkspace != null && !previousWorkspace.trim().isEmpty()) {
                    System.setProperty("inet.maintenance.restore.workspace", previousWorkspace);
                } else {
                    System.clearProperty("inet.maintenance.restore.workspace");
                }
            }
        } catch (Throwable e) {
            LOG.error("Could not roll back the uncommitted restore workspace pointer", e);
        }
        Path workspaces = uncommittedStore.workspaceRoot().toAbsolutePath().normalize();
        // Deletion is limited to folders strictly below the workspace root.
        if (!workspace.startsWith(workspaces) || workspace.equals(workspaces)) {
            LOG.error("Refusing to clean an untrusted restore workspace: " + workspace);
            return;
        }
        try {
            deleteWorkspace(workspace);
        } catch (Throwable e) {
            try {
                // If deletion fails, the folder is renamed with ".orphan-" and a random UUID
                // appended, so the workspace name is never reused.
                Path orphan = workspaces.resolve(workspace.getFileName().toString()
                    + ".orphan-" + UUID.randomUUID()).normalize();
                if (orphan.startsWith(workspaces) && Files.notExists(orphan, LinkOption.NOFOLLOW_LINKS)) {
                    Files.move(workspace, orphan, StandardCopyOption.ATOMIC_MOVE);
                }
            } catch (Throwable moveError) {
                LOG.error("Could not clean or quarantine the uncommitted restore workspace " + workspace,
                    moveError);
            }
        }
    }

    private static boolean isWorkspaceFor(String workspacePath, Path workspace) {
        // Blank and unparsable paths never match. The comparison expects workspace to be absolute
        // and normalized already.
        if (workspacePath == null || workspacePath.trim().isEmpty()) {
            return false;
        }
        try {
            return Path.of(workspacePath).toAbsolutePath().normalize().equals(workspace);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void deleteWorkspace(Path workspace) throws IOException {
        if (Files.notExists(workspace, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // A workspace that is a symbolic link is removed as a link only, and nothing behind it is
        // touched.
        if (Files.isSymbolicLink(workspace)) {
            Files.deleteIfExists(workspace);
            return;
        }
        // Removal goes bottom-up. Any entry that is not a regular file aborts the walk with an
        // IOException and leaves the remaining entries in place.
        Files.walkFileTree(workspace, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                if (Files.isSymbolicLink(file) || attributes == null || !attributes.isRegularFile()) {
                    throw new IOException("Refusing to remove an unsafe restore workspace entry: " + file);
                }
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException error) throws IOException {
                if (error != null) {
                    throw error;
                }
                Files.deleteIfExists(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private BackupArchiveLimits resolveArchiveLimits(BackupArchiveLimits defaults,
            RestoreConfirmation confirmation, Path staging) throws IOException {
        // Usable space strictly greater than the reserve keeps the defaults. Otherwise only the
        // low-storage confirmation allows continuing, and without it the
        // INSUFFICIENT_STAGING_SPACE error is thrown.
        long minimumFreeSpace = defaults.getSpaceReserveBytes();
        if (Files.getFileStore(staging).getUsableSpace() > minimumFreeSpace) {
            return defaults;
        }
        if (!confirmation.isLowStorageConfirmed()) {
            throw restoreConfirmationError("INSUFFICIENT_STAGING_SPACE",
                "Insufficient free space for safe archive staging; explicit low-storage confirmation is required");
        }
        // Keeps the entry, entry-size, total-size and metadata maxima and passes 0 for the
        // remaining value.
        return new BackupArchiveLimits(defaults.getMaxEntries(), defaults.getMaxEntryBytes(),
            defaults.getMaxTotalBytes(), 0L, defaults.getMaxMetadataBytes());
    }

    private void pause(String reason) throws IOException {
        // Only the first pause takes effect: a plan that has ended or is already paused keeps its
        // reason, and only a real change is logged. notifyStateChanged runs either way.
        AtomicBoolean paused = new AtomicBoolean();
        RestorePlan plan = openPlanStore().update(planToUpdate -> {
            if (!planToUpdate.isTerminal() && !planToUpdate.isPaused()) {
                planToUpdate.pause(reason);
                paused.set(true);
            }
            return planToUpdate;
        });
        if (paused.get()) {
            LOG.info(logPrefix(plan) + "paused in phase " + plan.getCurrentPhase() + ": " + reason);
        }
        notifyStateChanged();
    }

    private static String logPrefix(RestorePlan plan) {
        return "Restore " + plan.getRestoreId() + ": ";
    }

    /**
     * A crash during preflight discards the plan, and any other crash pauses it with the error
     * text. Failures here are only logged, because the worker thread is ending.
     */
    private void handleCoordinatorFailure(Throwable failure) {
        try {
            Optional<RestorePlan> plan = currentPlan();
            if (plan.isPresent() && recoverInterruptedPreflight(plan.get())) {
                return;
            }
            pause("Restore coordinator stopped: " + StringFunctions.getUserFriendlyErrorMessage(failure));
        } catch (Throwable pauseFailure) {
            LOG.error("Could not persist restore coordinator failure", pauseFailure);
        }
    }

    private void notifyStateChanged() {
        // Called after pauses, abandons, discards and completion, and whenever a loaded plan turns
        // out to have ended.
        RestoreVetoGuard.releaseFor(this);
    }

    private RestorePlanStore openPlanStore() throws IOException {
        // Creates and caches a default store when none is open. Later calls reuse it until
        // dismissRestore or releaseCompletedWorkspace clears it.
        RestorePlanStore store = planStore;
        if (store == null) {
            store = new RestorePlanStore();
            planStore = store;
        }
        return store;
    }

    private boolean hasQueueEntryForPhase(RestorePlan plan, RestorePhase phase) {
        for (RestoreQueueEntry entry : plan.getExecutionQueue()) {
            if (entry.getPhase() == phase) {
                return true;
            }
        }
        return false;
    }

    /** Whether a task after the setup was already attempted, which requires a final restart. */
    private boolean hasAttemptedTaskAfterSetup(RestorePlan plan) {
        // A task counts once it has at least one attempt, whatever its current status.
        for (RestoreQueueEntry entry : plan.getExecutionQueue()) {
            RestorePhase phase = entry.getPhase();
            if ((phase == RestorePhase.USERS || phase == RestorePhase.STANDARD
                    || phase == RestorePhase.BACKUP_SETTINGS)
                    && findTaskResult(plan, entry.getTaskKey()).getAttempts() > 0) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Boolean> computeDesiredPluginActivation(RestorePlan plan) {
        // With a configuration restore, the whole current map is the starting point and is updated
        // later from the restored map. Otherwise only providers of queued tasks keep their current
        // flag. For example, current {a:true, b:false, c:true} with providers a and b gives
        // {a:true, b:false}.
        Map<String, Boolean> current = pluginController.getActivatedPlugins();
        if (hasQueueEntryForPhase(plan, RestorePhase.CONFIG)) {
            return current;
        }
        Map<String, Boolean> desired = new LinkedHashMap<>();
        for (RestoreQueueEntry entry : plan.getExecutionQueue()) {
            String provider = entry.getProviderPluginId();
            if (provider != null && !"UNKNOWN".equals(provider) && current.containsKey(provider)) {
                desired.put(provider, current.get(provider));
            }
        }
        return desired;
    }

    /**
     * Uses the fixed order USERS, STANDARD, BACKUP_SETTINGS: the first phase with a pending or
     * retry-approved task wins, even if it comes before the current phase. With none left, the
     * result is FINALIZATION. CONFIG and PRE_SETUP_SPECIAL entries are ignored.
     */
    private RestorePhase nextPhaseAfterPending(RestorePlan plan) {
        boolean pendingUsers = false;
        boolean pendingStandard = false;
        boolean pendingBackupSettings = false;
        for (RestoreQueueEntry entry : plan.getExecutionQueue()) {
            RestoreTaskResult result = findTaskResult(plan, entry.getTaskKey());
            if (result.getStatus() != RestoreTaskStatus.PENDING
                    && (result.getStatus() != RestoreTaskStatus.FAILED || !result.isRetryApproved())) {
                continue;
            }
            pendingUsers |= entry.getPhase() == RestorePhase.USERS;
            pendingStandard |= entry.getPhase() == RestorePhase.STANDARD;
            pendingBackupSettings |= entry.getPhase() == RestorePhase.BACKUP_SETTINGS;
        }
        if (pendingUsers) {
            return RestorePhase.USERS;
        }
        if (pendingStandard) {
            return RestorePhase.STANDARD;
        }
        if (pendingBackupSettings) {
            return RestorePhase.BACKUP_SETTINGS;
        }
        return RestorePhase.FINALIZATION;
    }

    /**
     * Uses the same runnable test as nextPhaseAfterPending, limited to a single phase.
     */
    private boolean hasPendingTaskInPhase(RestorePlan plan, RestorePhase phase) {
        for (RestoreQueueEntry entry : plan.getExecutionQueue()) {
            if (entry.getPhase() != phase) {
                continue;
            }
            RestoreTaskResult result = findTaskResult(plan, entry.getTaskKey());
            if (result.getStatus() != RestoreTaskStatus.PENDING
                    && (result.getStatus() != RestoreTaskStatus.FAILED || !result.isRetryApproved())) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Every queued key is expected to have a result. A missing one throws IllegalStateException,
     * which on the worker thread ends in handleCoordinatorFailure.
     */
    private RestoreTaskResult findTaskResult(RestorePlan plan, String taskKey) {
        for (RestoreTaskResult result : plan.getTaskResults()) {
            if (taskKey.equals(result.getTaskKey())) {
                return result;
            }
        }
        throw new IllegalStateException("Restore plan has no result for task " + taskKey);
    }

    /** The backup version is the last space-separated part of the application name and version. */
    private Version backupVersionOf(RestorePlan plan) throws IOException {
        // Example: "App 5.2" gives 5.2, and a value without spaces is parsed whole. A null or
        // blank value gives 0.0, and an unparsable value fails with an IOException.
        String appNameAndVersion = plan.getBackupApplicationVersion();
        if (appNameAndVersion != null && !appNameAndVersion.trim().isEmpty()) {
            int lastSpace = appNameAndVersion.lastIndexOf(' ');
            try {
                return new Version(lastSpace < 0 ? appNameAndVersion
                    : appNameAndVersion.substring(lastSpace + 1));
            } catch (RuntimeException e) {
                throw new IOException("Backup application version is invalid: " + appNameAndVersion, e);
            }
        }
        return new Version("0.0");
    }

    private String describeSetupState(RestoreSetupState state, String fallback) {
        // Uses the setup's diagnostic when it has text, and otherwise the fallback, such as
        // "timeout".
        return state != null && state.getDiagnostic() != null && !state.getDiagnostic().trim().isEmpty()
            ? state.getDiagnostic() : fallback;
    }

    private void publishWorkspace(RestorePlanStore runStore) throws IOException {
        try {
            // Refuses when the property already names another workspace. The store's durable
            // pointer is published before the property is set.
            String current = System.getProperty("inet.maintenance.restore.workspace");
            String workspace = runStore.workspacePath().toAbsolutePath().normalize().toString();
            if (current != null && !workspace.equals(Path.of(current).toAbsolutePath().normalize().toString())) {
                throw new IOException("A different restore workspace is already active");
            }
            runStore.publishPointer();
            System.setProperty("inet.maintenance.restore.workspace", workspace);
        } catch (RuntimeException e) {
            throw new IOException("Could not publish the trusted restore workspace", e);
        }
    }

    private void clearRestoreProperties() {
        // A failure to clear is only logged; the published restore stays in place.
        try {
            System.clearProperty("restorebackupfile");
            System.clearProperty("restorebackupfile.confirmed");
        } catch (SecurityException e) {
            LOG.warn("Could not clear the restorebackupfile system property after import");
        }
    }

    /** Uses the first registered RestoreSetupExtension. */
    private static final class PluginRestoreSetupController implements RestoreSetupController {
        private RestoreSetupExtension findSetupExtension() {
            // When several extensions are registered, only the first one in the manager's list is
            // used.
            List<RestoreSetupExtension> extensions =
                ServerPluginManager.getInstance().get(RestoreSetupExtension.class);
            return extensions.isEmpty() ? null : extensions.get(0);
        }

        @Override
        public RestoreSetupState startOrGetState(RestoreSetupExtension.RestartHandoff restartHandoff) {
            RestoreSetupExtension extension = findSetupExtension();
            // Without an extension the state is IDLE, which awaitSetup accepts with a warning and
            // validateFinalState accepts as well.
            return extension == null
                ? new RestoreSetupState(RestoreSetupState.Status.IDLE, "No RestoreSetupExtension is registered")
                : extension.startOrGetState(restartHandoff);
        }
    }

    /** Plugin-backed activation controller. */
    static final class PluginActivationController implements RestorePluginController {
        @Override
        public boolean isNonFilePersistence() {
            return RestoreCoordinator.isNonFilePersistence();
        }

        @Override
        public Map<String, Boolean> getActivatedPlugins() {
            // Reads the activation JSON from the current configuration. A missing configuration or
            // unreadable JSON gives an empty map, and values parse as in parsePluginActivation.
            Map<String, Boolean> activation = new LinkedHashMap<>();
            Configuration configuration = MaintenanceHelper.getCurrentConfiguration();
            if (configuration == null) {
                return activation;
            }
            String rawActivation = configuration.get(ConfigKey.PLUGINS_ACTIVATED.getKey(),
                ConfigKey.PLUGINS_ACTIVATED.getDefault());
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> stored = new Json().fromJson(rawActivation, Map.class);
                if (stored != null) {
                    for (Map.Entry<String, Object> entry : stored.entrySet()) {
                        if (entry.getKey() != null) {
                            activation.put(entry.getKey().toString(),
                                Boolean.parseBoolean(String.valueOf(entry.getValue())));
                        }
                    }
                }
            } catch (RuntimeException e) {
                LOG.warn("Could not read current plugin activation map; using the empty map");
            }
            return activation;
        }

        @Override
        public Collection<String> dependencies(String pluginId) {
            // Blank ids and plugins without a description have no dependencies. Otherwise the
            // dependency ids are copied into a new list.
            if (pluginId == null || pluginId.trim().isEmpty()) {
                return Collections.emptyList();
            }
            ServerPluginDescription description =
                ServerPluginManager.getInstance().getPluginDescription(pluginId);
            return description == null ? Collections.emptyList() : new ArrayList<>(description.getDependencyIds());
        }

        @Override
        public Collection<String> getSetupPluginIds() {
            // setupwizard is included only when it is loaded and a RestoreSetupExtension is
            // registered. pluginstore.client is included whenever it is loaded.
            LinkedHashSet<String> setupPluginIds = new LinkedHashSet<>();
            ServerPluginManager plugins = ServerPluginManager.getInstance();
            if (plugins.isPluginLoaded("setupwizard")
                    && !plugins.get(RestoreSetupExtension.class).isEmpty()) {
                setupPluginIds.add("setupwizard");
            }
            if (plugins.isPluginLoaded("pluginstore.client")) {
                setupPluginIds.add("pluginstore.client");
            }
            return setupPluginIds;
        }

        @Override
        public String getRestartSafetyError() {
            // Walks the dependency tree of maintenance and reports the first plugin that can only
            // come from outside the application plugin directory, or whose version does not meet a
            // requirement. Plugin zips in the application directory are indexed once, so each
            // check can fall back to them.
            ServerPluginManager plugins = ServerPluginManager.getInstance();
            Path allowedDirectory;
            Map<String, ServerPluginDescription> applicationDescriptions;
            try {
                allowedDirectory = Path.of(plugins.getPluginDir().getAbsolutePath()).toAbsolutePath().normalize();
                applicationDescriptions = indexRestartSafePlugins(plugins.getPluginDir(), allowedDirectory);
            } catch (RuntimeException e) {
                return "The application plugin directory cannot be verified as restart-safe: "
                    + StringFunctions.getUserFriendlyErrorMessage(e);
            }
            return resolvePluginDependency("maintenance", null, plugins, allowedDirectory,
                applicationDescriptions, new LinkedHashMap<>(), new LinkedHashSet<>());
        }

        static String resolvePluginDependency(String pluginId, String requiredVersion,
                ServerPluginManager plugins, Path allowedDirectory,
                Map<String, ServerPluginDescription> applicationDescriptions,
                Map<String, ServerPluginDescription> resolved, Collection<String> visited) {
            // Returns null when the subtree passes, and otherwise the first error found depth
            // first. resolved caches the chosen description per id, so each plugin is located
            // once.
            ServerPluginDescription description = resolved.get(pluginId);
            if (description == null) {
                ServerPluginDescription active = plugins.getPluginDescription(pluginId);
                // A loaded plugin is preferred. An id that is not loaded can still be found among
                // the indexed application zips.
                description = active != null ? active : applicationDescriptions.get(pluginId);
                if (description == null) {
                    return "Maintenance dependency '" + pluginId
                        + "' is not available; restore cannot safely survive a restart";
                }
                // Only a loaded plugin with a known location is checked here; an indexed zip
                // already passed isSafeDescendant.
                if (active != null && active.getLocation() != null) {
                    try {
                        Path location = Path.of(active.getLocation().getAbsolutePath())
                            .toAbsolutePath().normalize();
                        if (!isSafeDescendant(allowedDirectory, location)) {
                            // a plugin outside the application plugin directory needs an application-plugin fallback
                            description = applicationDescriptions.get(pluginId);
                            if (description == null) {
                                return "Maintenance dependency '" + pluginId + "' is loaded from the "
                                    + "persistence-dependent plugin directory (" + location
                                    + ") and no application-plugin fallback is installed";
                            }
                        }
                    } catch (IOException | RuntimeException e) {
                        return "The location of Maintenance dependency '" + pluginId
                            + "' cannot be verified as restart-safe: "
                            + StringFunctions.getUserFriendlyErrorMessage(e);
                    }
                }
                resolved.put(pluginId, description);
            }
            // The version check runs before the visited check, so each requirement is tested even
            // for a plugin seen before. Example: if maintenance needs x 2.1 and y, and y also
            // needs x 2.1, x is located once and its version checked twice.
            if (requiredVersion != null && !requiredVersion.trim().isEmpty()) {
                try {
                    if (!RestoreCoordinator.versionMatches(description.getVersion(), requiredVersion)) {
                        return "Maintenance dependency '" + pluginId + "' requires version "
                            + requiredVersion + ", but the restart-safe plugin has version "
                            + description.getVersionString();
                    }
                } catch (RuntimeException e) {
                    return "The required version of Maintenance dependency '" + pluginId
                        + "' cannot be verified: " + StringFunctions.getUserFriendlyErrorMessage(e);
                }
            }
            // A plugin already visited ends the walk here, which also stops dependency cycles.
            if (!visited.add(pluginId)) {
                return null;
            }
            for (String dependencyId : description.getDependencyIds()) {
                String error = resolvePluginDependency(dependencyId,
                    description.getDependencyVersion(dependencyId), plugins, allowedDirectory,
                    applicationDescriptions, resolved, visited);
                if (error != null) {
                    return error;
                }
            }
            return null;
        }

        /**
         * Lists the .zip files directly in the plugin directory that pass isSafeDescendant and
         * keeps the highest version for each plugin id. Candidates that fail the check or cannot
         * be checked are skipped.
         */
        private static Map<String, ServerPluginDescription> indexRestartSafePlugins(
                ResourceFile pluginDirectory, Path allowedDirectory) {
            Map<String, ServerPluginDescription> result = new LinkedHashMap<>();
            ResourceFile[] children = pluginDirectory.listFiles();
            if (children == null) {
                return result;
            }
            for (ResourceFile child : children) {
                if (child == null || child.isDirectory() || !child.getName().toLowerCase().endsWith(".zip")) {
                    continue;
                }
                Path candidate = Path.of(child.getAbsolutePath()).toAbsolutePath().normalize();
                try {
                    if (!RestoreCoordinator.isSafeDescendant(allowedDirectory, candidate)) {
                        continue;
                    }
                } catch (IOException e) {
                    continue;
                }
                ServerPluginDescription description = ServerPluginDescription.create(child, null, LOG);
                if (description != null) {
                    ServerPluginDescription current = result.get(description.getId());
                    if (current == null || description.getVersion().isHigherThan(current.getVersion())) {
                        result.put(description.getId(), description);
                    }
                }
            }
            return result;
        }

        @Override
        public void mergePluginActivation(Map<String, Boolean> backupActivation,
                Map<String, Boolean> currentActivation) throws IOException {
            // Values from the second map override those of the first. For example, backup
            // {maintenance:false, x:true} merged with pinned {maintenance:true} stores
            // {maintenance:true, x:true}.
            Map<String, Boolean> merged = new LinkedHashMap<>();
            if (backupActivation != null) {
                merged.putAll(backupActivation);
            }
            if (currentActivation != null) {
                merged.putAll(currentActivation);
            }
            persistActivation(merged);
        }

        @Override
        public void persistPluginActivation(Map<String, Boolean> desiredActivation) throws IOException {
            // A null map is persisted as an empty activation map.
            persistActivation(desiredActivation == null ? Collections.emptyMap() : desiredActivation);
        }

        /**
         * Writes the map as JSON under the activation key and flushes it. A flush failure surfaces
         * as an IOException, which validateFinalState turns into a pause.
         */
        private void persistActivation(Map<String, Boolean> activation) throws IOException {
            Configuration configuration = MaintenanceHelper.getCurrentConfiguration();
            if (configuration == null) {
                throw new IOException("No current configuration is available for plugin activation");
            }
            configuration.put(ConfigKey.PLUGINS_ACTIVATED.getKey(), new Json().toJson(activation));
            try {
                configuration.flush();
            } catch (BackingStoreException e) {
                throw new IOException("Plugin activation could not be persisted", e);
            }
        }

        @Override
        public boolean isPluginActivationPersisted(Map<String, Boolean> desiredActivation) {
            // Compares the desired map with the map read back. Map equality ignores order, but a
            // missing entry differs from an explicit false.
            return (desiredActivation == null ? Collections.<String, Boolean>emptyMap() : desiredActivation)
                .equals(getActivatedPlugins());
        }

    }

    /**
     * A candidate is accepted only when its canonical path is a symlink-free descendant of the
     * canonical allowed directory on the same file store.
     */
    static boolean isSafeDescendant(Path allowedDirectory, Path candidate) throws IOException {
        // A candidate passes only if neither it nor any folder between it and the root is a
        // symbolic link, and walking up reaches the root exactly. Its real paths must also equal
        // the normalized ones, nest inside each other and share a file store. toRealPath throws
        // for a missing path, and callers treat that as failing the check.
        Path root = allowedDirectory.toAbsolutePath().normalize();
        Path normalizedCandidate = candidate.toAbsolutePath().normalize();
        if (Files.isSymbolicLink(root) || Files.isSymbolicLink(normalizedCandidate)) {
            return false;
        }

        Path current = normalizedCandidate;
        while (current != null && !current.equals(root)) {
            if (Files.isSymbolicLink(current)) {
                return false;
            }
            current = current.getParent();
        }
        if (current == null) {
            return false;
        }

        Path realRoot = root.toRealPath();
        Path realCandidate = normalizedCandidate.toRealPath();
        return root.equals(realRoot) && normalizedCandidate.equals(realCandidate)
            && realCandidate.startsWith(realRoot)
            && Files.getFileStore(realCandidate).equals(Files.getFileStore(realRoot));
    }

    /** Random id of a new restore workspace. */
    private static final class RestoreRunToken {
        /**
         * Passed to RestorePlanStore.forWorkspace, so each run gets a new workspace.
         */
        private final UUID workspaceId = UUID.randomUUID();
    }

    private static final class PersistenceDescriber {
        static String describePersistence() {
            try {
                // Only the class name of the recovery-enabled persistence is recorded. Any failure
                // gives a "persistence-unavailable:" marker with the error's class name.
                return Persistence.getRecoveryEnabledInstance().getClass().getName();
            } catch (Throwable e) {
                return "persistence-unavailable:" + e.getClass().getName();
            }
        }
    }

    private static String sha256Hex(String value) {
        try {
            // Lowercase hex of the UTF-8 SHA-256, so the result always has 64 characters. Every
            // Java platform must provide SHA-256, so the catch below is not expected to run.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(digest.length * 2);
            for (byte part : digest) {
                result.append(String.format("%02x", part));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    private static <T> T requireNonNull(T value, String name) {
        // Throws IllegalArgumentException naming the argument, unlike Objects.requireNonNull,
        // which throws NullPointerException.
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        return value;
    }
}
