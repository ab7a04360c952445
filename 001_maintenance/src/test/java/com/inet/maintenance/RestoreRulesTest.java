/*
 * Checks the restore rules directly on the restore classes, without the HTTP methods: the order of
 * the queue, the limits of zip import, pauses and resumes, and the discard after a restart. The
 * coordinator tests chain several coordinators built by coordinator(). Each one is given its own
 * setup and restart behaviour and continues the plan that the one before it left. Because of that,
 * calls to resumePaused and resumeOnStartup only work after an earlier coordinator has started the
 * plan and it has reached a pause. assertPlan polls the plan until it pauses or ends, because the
 * restore runs in the background after runRestore.
 */
package com.inet.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.api.backup.BackupTaskManifest;
import com.inet.maintenance.api.backup.BackupTaskManifestEntry;
import com.inet.maintenance.api.restore.RestoreSetupState;
import com.inet.maintenance.server.backup.BackupArchiveLimits;
import com.inet.maintenance.server.backup.restore.RestoreCoordinator;
import com.inet.maintenance.server.backup.restore.RestoreCoordinator.RestoreConfirmation;
import com.inet.maintenance.server.backup.restore.RestoreCoordinator.RestoreCoordinatorDefaults;
import com.inet.maintenance.server.backup.restore.RestoreCoordinator.RestoreRestartController;
import com.inet.maintenance.server.backup.restore.RestoreCoordinator.RestoreSetupController;
import com.inet.maintenance.server.backup.restore.RestorePlan;
import com.inet.maintenance.server.backup.restore.RestoreQueuePlanner;
import com.inet.maintenance.server.backup.restore.RestoreStaging;

/**
 * The rules the restore rests on: the queue by phase, the safe extraction of a backup zip, pauses on a failed setup
 * or restart request and their resume, and the discard of a restore that a restart interrupted in its preflight.
 */
public class RestoreRulesTest
{
    private static final String                 KEY   = "general.backupsettings";

    private static final String                 USERS = "general.usersettings";

    /**
     * The default setup controller, used wherever a step should get past setup without the failure
     * that the first coordinator injects.
     */
    private static final RestoreSetupController IDLE  = RestoreCoordinatorDefaults.createSetupController();

    @Test
    public void queueRunsByPhaseAndPluginDependencies()
    {
        // The manifest maps each task key to its plugin id, the fourth constructor argument, so
        // the dependency function below can order tasks by plugin.
        BackupTaskManifest manifest = new BackupTaskManifest();
        manifest.addIfAbsent( new BackupTaskManifestEntry( "b.task", null, null, "b" ) );
        manifest.addIfAbsent( new BackupTaskManifestEntry( "a.task", null, null, "a" ) );
        // The input lists b.task before a.task, names a.task twice and mixes all phases. Plugin
        // "b" depends on "a", and the predicate marks only "special" as a pre-setup special task.
        String queue = new RestoreQueuePlanner().planQueue( List.of( KEY, "b.task", USERS, "a.task", "special", "general.configuration", "a.task" ), manifest,
                                                            id -> "b".equals( id ) ? List.of( "a" ) : List.of(), "special"::equals )
                        .stream().map( entry -> entry.getTaskKey() + ":" + entry.getPhase() ).collect( Collectors.joining( " " ) );
        // The phase order wins over input order: CONFIG, PRE_SETUP_SPECIAL, USERS, STANDARD,
        // BACKUP_SETTINGS. Inside STANDARD, a.task comes before b.task because of the dependency,
        // and the duplicate a.task appears only once.
        assertEquals( "general.configuration:CONFIG special:PRE_SETUP_SPECIAL " + USERS + ":USERS a.task:STANDARD b.task:STANDARD " + KEY + ":BACKUP_SETTINGS", queue );
    }

    @Test
    public void zipExtractionStaysInItsLimits() throws IOException
    {
        // With these limits a zip of three entries is refused for having more than 2, and a single
        // entry of 51 bytes exceeds the extraction limits. The successful import below has two
        // entries of a few bytes.
        BackupArchiveLimits limits = new BackupArchiveLimits( 2, 100, 1000, 0, 50 );
        // An entry name that climbs out of the workspace with ".." is refused before anything is
        // written.
        assertImportFails( limits, "Unsafe backup archive path", "../escape.txt", "x" );
        assertImportFails( limits, "more than 2 entries", "backup.information", "{}", "a/1", "1", "a/2", "2" );
        assertImportFails( limits, "exceeds the extraction limits", "backup.information", "x".repeat( 51 ) );
        // A zip with task data but without backup.information is not accepted as a backup.
        assertImportFails( limits, "contains no backup.information", KEY + "/backupsettings.properties", "1" );
        // The job is read from the JSON in backup.information, and each task folder is staged
        // under the returned path with its content unchanged.
        RestoreStaging.StagedRestore staged = importZip( limits, "backup.information", "{\"name\":\"Zip\"}", KEY + "/backupsettings.properties", "k=v" );
        assertEquals( "Zip", staged.getJob().getName() );
        assertEquals( "k=v", Files.readString( staged.getPath().resolve( KEY ).resolve( "backupsettings.properties" ) ) );
    }

    @Test
    public void failedSetupAndRestartRequestPauseUntilResumed() throws Exception
    {
        // Setup always reports FAILED and the restart does nothing. Version 26.10 passes
        // preflight, and the safety backup is skipped, so the plan reaches setup.
        RestoreCoordinator failingSetup = coordinator( handoff -> new RestoreSetupState( RestoreSetupState.Status.FAILED, "wizard failed" ), id -> {} );
        String restoreId = failingSetup.startRestore( backup( "26.10" ), List.of( USERS ), new RestoreConfirmation().continueWithoutSafetyBackup() ).getRestoreId();
        failingSetup.runRestore();
        assertPlan( failingSetup, "PAUSED SETUP Setup failed during restore: wizard failed" );

        // A new coordinator resumes the same restore id with the idle setup, so setup now passes.
        // The failure moves to the final restart request, whose exception text ends up in the
        // pause reason.
        RestoreCoordinator failingRestart = coordinator( IDLE, id -> {
            throw new IllegalStateException( "no restart" );
        } );
        failingRestart.resumePaused( restoreId );
        assertPlan( failingRestart, "PAUSED FINAL_RESTART Final restore restart could not be requested: no restart" );

        // With both setup and restart working, the resume completes; the warning comes from the
        // setup that was not run.
        RestoreCoordinator working = coordinator( IDLE, id -> {} );
        working.resumePaused( restoreId );
        assertPlan( working, "COMPLETED FINAL_RESTART All selected restore tasks completed with warnings" );
        assertTrue( working.dismissRestore( restoreId ) );
        // After a successful dismiss no plan is left at all.
        assertFalse( working.currentPlan().isPresent() );
    }

    @Test
    public void startupDiscardsARestoreInterruptedInPreflight() throws Exception
    {
        RestoreCoordinator first = coordinator( IDLE, id -> {} );
        // Version 99.1 is refused in preflight, so the plan pauses before any task runs.
        String restoreId = first.startRestore( backup( "99.1" ), List.of( USERS ), new RestoreConfirmation().continueWithoutSafetyBackup() ).getRestoreId();
        first.runRestore();
        assertPlan( first, "PAUSED PREFLIGHT Selected task '" + USERS + "' does not support backup version 99.1" );
        RestoreCoordinator restarted = coordinator( IDLE, id -> {} );
        // A coordinator that starts up and finds the plan paused in preflight abandons it instead
        // of resuming it. It can still be dismissed afterwards.
        restarted.resumeOnStartup();
        assertPlan( restarted, "ABANDONED PREFLIGHT Restore was interrupted during preflight backup preparation; the restore plan was discarded automatically" );
        assertTrue( restarted.dismissRestore( restoreId ) );
    }

    /**
     * A coordinator over the data folder of the test server with the given setup and restart.
     */
    static RestoreCoordinator coordinator( RestoreSetupController setup, RestoreRestartController restart )
    {
        // Apart from the setup and restart controllers, every collaborator is a default, so the
        // chained coordinators share the data folder of the test server and see one plan.
        return new RestoreCoordinator( RestoreCoordinatorDefaults.createTaskCatalog(), RestoreCoordinatorDefaults.createPluginController(), setup, restart,
                                       RestoreCoordinatorDefaults.createClock(), new RestoreStaging(), new RestoreQueuePlanner(), RestoreCoordinatorDefaults.createSafetyBackupExecutor() );
    }

    /**
     * Waits until the plan is paused or terminal and compares status, phase and the reason of the pause or end.
     */
    private static void assertPlan( RestoreCoordinator coordinator, String expected ) throws Exception
    {
        RestorePlan plan = coordinator.currentPlan().orElseThrow();
        // Polls at most 300 times with 100 ms pauses, about 30 seconds. If the plan is still
        // running after that, the comparison below fails with its running status.
        for( int i = 0; i < 300 && !plan.isPaused() && !plan.isTerminal(); i++ )
        {
            Thread.sleep( 100 );
            plan = coordinator.currentPlan().orElseThrow();
        }
        // Paused plans show their pause reason and terminal plans their terminal reason, so one
        // string covers both outcomes.
        assertEquals( expected, plan.getStatus() + " " + plan.getCurrentPhase() + " " + (plan.isPaused() ? plan.getPauseReason() : plan.getTerminalReason()) );
    }

    /**
     * A stored backup of the user settings without data, so that restoring it changes nothing.
     */
    private static BackupJob backup( String version ) throws IOException
    {
        // The folder lies in the server's data folder and contains only an empty user settings
        // folder, which restores to no change.
        Path folder = Files.createTempDirectory( TestServer.dataDir(), "backup" );
        Files.createDirectories( folder.resolve( USERS ) );
        BackupJob job = new BackupJob();
        job.setJobId( UUID.randomUUID() );
        // The version after the application name is what preflight compares: the tests use 26.10
        // to pass and 99.1 to be refused.
        job.setAppNameAndVersion( "Application Server " + version );
        job.setTaskKeys( new ArrayList<>( List.of( USERS ) ) );
        job.setContentInformation( new BackupContentInformation() );
        job.getContentInformation().setPath( folder.toString() );
        return job;
    }

    private static void assertImportFails( BackupArchiveLimits limits, String message, String... entries )
    {
        // The message fragment only has to be contained in the exception text; the full text is
        // the failure message.
        IOException e = assertThrows( IOException.class, () -> importZip( limits, entries ) );
        assertTrue( e.getMessage().contains( message ), e.getMessage() );
    }

    /**
     * Writes a zip of the given name and content pairs and imports it into a new workspace.
     */
    private static RestoreStaging.StagedRestore importZip( BackupArchiveLimits limits, String... entries ) throws IOException
    {
        // A fresh temporary workspace per import, so the zip and its extracted entries from one
        // case never meet another case.
        Path workspace = Files.createTempDirectory( "restore-staging" );
        return new RestoreStaging().importArchive( RestoreTest.zip( workspace.resolve( "backup.zip" ), entries ), workspace, limits );
    }
}
