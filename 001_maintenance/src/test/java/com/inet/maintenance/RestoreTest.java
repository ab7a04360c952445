/*
 * Drives whole restores through the server's JSON methods via TestServer.call, reading the restore
 * state from the restoreStatus field of maintenance_backup_getsettings. Each test first switches
 * to its own empty backup location. It then creates or uploads a backup, starts a restore and
 * follows its phases by polling. Restarts are played by calling resumeOnStartup on coordinators
 * built through restarted(). A test ends by dismissing its restore, because only one restore plan
 * can be active, as restartDiscardsAnUnstartedRestore shows. The static zip helper is shared with
 * RestoreRulesTest.
 */
package com.inet.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.api.restore.RestorePluginRequirements;
import com.inet.maintenance.server.backup.restore.RestoreCoordinator;
import com.inet.maintenance.server.backup.restore.RestoreCoordinator.RestoreCoordinatorDefaults;
import com.inet.maintenance.server.backup.restore.RestoreVetoGuard;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Restores through the program. A restart that the plan requests is counted by the test server; a new
 * coordinator over the same data folder that calls resumeOnStartup stands for the started program.
 */
public class RestoreTest
{
    private static final String SETTINGS = "general.backupsettings";

    @Test
    public void restoresBackupThroughItsRestarts() throws Exception
    {
        String location = useOwnLocation();
        Configuration config = MaintenanceHelper.getCurrentConfiguration();
        // Marker value stored before the backup; the restore must bring back "before" after it is
        // overwritten.
        config.put( "RestoreTest.value", "before" );
        // Puts the maintenance plugin into the activated plugins of the backed-up configuration.
        config.put( ConfigKey.PLUGINS_ACTIVATED.getKey(), "{\"maintenance\":true}" );
        UserAccount user = activeUser();
        // A definition covering all tasks, so the backup contains the configuration, the user
        // settings and the backup settings.
        String definition = newDefinition( "Full " + UUID.randomUUID(), true );
        call( "maintenance_backup_execute", "{\"id\":\"" + definition + "\"}" );
        // Waits for the backup of exactly this definition, and only once its running status
        // reports finished.
        String jobId = awaitJob( job -> definition.equals( job.get( "definitionid" ) ) && Boolean.TRUE.equals( ((Map<?, ?>)job.get( "runningStatus" )).get( "finished" ) ) );

        // the state changes after the backup
        config.put( "RestoreTest.value", "after" );
        // A key that did not exist at backup time; restoring the configuration must remove it.
        config.put( "RestoreTest.added", "x" );
        // A definition made after the backup; restoring the backup settings must drop it, while
        // the earlier definition comes back.
        String other = newDefinition( "Other " + UUID.randomUUID(), false );
        // Deactivating the user after the backup gives the user settings restore something to
        // undo.
        UserManager.getInstance().setUserAccountInactive( user.getID() );

        // No withoutSafetyBackup flag, so a safety backup is taken first; it is checked at the
        // end.
        call( "maintenance_backup_restorejobdata", "{\"id\":\"" + jobId + "\",\"tasks\":[\"general.configuration\",\"general.usersettings\",\"" + SETTINGS + "\"]}" );
        // The plan stops in the CONFIG phase to ask for a restart, and by then the configuration
        // is already restored.
        Map<?, ?> status = awaitStatus( s -> Boolean.TRUE.equals( s.get( "expectedRestart" ) ) );
        assertEquals( "CONFIG", status.get( "phase" ) );
        assertEquals( "before", config.get( "RestoreTest.value" ) );
        assertNull( config.get( "RestoreTest.added" ) );
        // Dismissing is refused while the plan still expects a restart.
        assertEquals( "A restore that is still in progress cannot be dismissed", call( "maintenance_backup_dismissrestore", "{\"id\":\"" + status.get( "restoreId" ) + "\"}" ).body() );
        // while the restore runs, the plugins it needs stay active and the guard vetoes
        assertTrue( ServerPluginManager.getInstance().get( RestorePluginRequirements.class ).get( 0 ).getRequiredActivePluginIds().contains( "maintenance" ) );
        assertTrue( ServerPluginManager.getInstance().get( VetoPower.class ).stream().anyMatch( v -> v instanceof RestoreVetoGuard ) );

        // The first simulated start runs on to the final restart, which again expects a restart.
        restarted().resumeOnStartup();
        awaitStatus( s -> "FINAL_RESTART".equals( s.get( "phase" ) ) && Boolean.TRUE.equals( s.get( "expectedRestart" ) ) );
        RestoreCoordinator last = restarted();
        // A guard over the coordinator of the last start vetoes while the plan is unfinished, and
        // its message turns null once the plan completes.
        RestoreVetoGuard guard = new RestoreVetoGuard( last );
        assertNotNull( guard.getVetoMessage() );
        last.resumeOnStartup();
        status = awaitStatus( s -> "COMPLETED".equals( s.get( "status" ) ) );
        await( guard::getVetoMessage, veto -> veto == null );
        // The only warning is that no setup extension was there to run.
        assertEquals( List.of( "No RestoreSetupExtension is available; setup was not run" ), status.get( "warnings" ) );

        assertEquals( "before", config.get( "RestoreTest.value" ) );
        assertTrue( UserManager.getInstance().getUserAccount( user.getID() ).isActive() );
        String definitions = call( "maintenance_backup_getdefinitions", null ).body();
        // The definition from before the backup is back, and the one added later is gone.
        assertTrue( definitions.contains( definition ) && !definitions.contains( other ), definitions );
        // Deletes the restored definition again so it does not stay in the settings of the shared
        // test server.
        deleteDefinition( definition );

        // the result is dismissed; the safety backup taken before the restore is kept as a backup
        dismiss( status );
        // The safety backup is stored as an ordinary backup in the location, in a folder named
        // after the restore id.
        assertTrue( Files.isRegularFile( Path.of( location, "restore-safety-backup-" + status.get( "restoreId" ), "backup.information" ) ) );
        // After dismissal the settings report no restore state at all.
        assertNull( currentStatus() );
    }

    @Test
    public void pausedRestoreResumes() throws Exception
    {
        String location = useOwnLocation();
        String name = "Broken " + UUID.randomUUID();
        // the backup settings task finds no backupsettings.properties and fails
        Path zip = backupZip( name, "26.10", SETTINGS + "/readme.txt", "no settings" );
        assertEquals( 200, call( "maintenance_backup_uploadexternaljob", "{\"backupLocation\":\"" + zip + "\"}" ).statusCode() );
        String jobId = awaitJob( job -> name.equals( job.get( "name" ) ) );
        // The uploaded backup lists only the backup settings in its task keys, so asking for the
        // user settings is refused before any plan starts.
        assertEquals( "Restore task is not present in the backup manifest: general.usersettings", call( "maintenance_backup_restorejobdata", "{\"id\":\"" + jobId + "\",\"tasks\":[\"general.usersettings\"]}" ).body() );

        // Skips the safety backup so the run reaches the backup settings task directly.
        call( "maintenance_backup_restorejobdata", "{\"id\":\"" + jobId + "\",\"tasks\":[\"" + SETTINGS + "\"],\"withoutSafetyBackup\":true}" );
        Map<?, ?> status = awaitStatus( s -> "PAUSED".equals( s.get( "status" ) ) );
        assertEquals( "BACKUP_SETTINGS", status.get( "phase" ) );
        assertTrue( status.get( "pauseReason" ).toString().contains( "backupsettings.properties" ), status.toString() );
        // Resuming needs the id of the paused plan; a random id is refused.
        assertEquals( "Only the displayed paused restore can be resumed", call( "maintenance_backup_resumerestore", "{\"id\":\"" + UUID.randomUUID() + "\"}" ).body() );

        // the operator mends the staged backup and resumes
        Map<?, ?> legacyJob = (Map<?, ?>)json( "maintenance_backup_getsettings" ).get( "restoreJob" );
        Path staged = Path.of( ((Map<?, ?>)legacyJob.get( "contentInformation" )).get( "path" ).toString(), SETTINGS );
        // Backslashes are turned into slashes because a properties file reads a backslash as an
        // escape. The empty definitions list is checked after the restore.
        Files.writeString( staged.resolve( "backupsettings.properties" ), "BackupLocation=" + location.replace( "\\", "/" ) + "\nBackupDefinitions=[]\n" );
        // After the repair the resume is accepted, and the plan continues to its restart request.
        assertEquals( 200, call( "maintenance_backup_resumerestore", "{\"id\":\"" + status.get( "restoreId" ) + "\"}" ).statusCode() );
        awaitStatus( s -> Boolean.TRUE.equals( s.get( "expectedRestart" ) ) );
        restarted().resumeOnStartup();
        dismiss( awaitStatus( s -> "COMPLETED".equals( s.get( "status" ) ) ) );
        assertEquals( "{\"definitions\":[]}", call( "maintenance_backup_getdefinitions", null ).body() );
    }

    @Test
    public void restartDiscardsAnUnstartedRestore() throws Exception
    {
        useOwnLocation();
        String name = "Newer " + UUID.randomUUID();
        // Version 99.1 will not pass preflight, but the staging step comes first.
        Path zip = backupZip( name, "99.1", SETTINGS + "/backupsettings.properties", "BackupDefinitions=[]" );
        call( "maintenance_backup_uploadexternaljob", "{\"backupLocation\":\"" + zip + "\"}" );
        String restore = "{\"id\":\"" + awaitJob( job -> name.equals( job.get( "name" ) ) ) + "\",\"tasks\":[\"" + SETTINGS + "\"],\"withoutSafetyBackup\":true}";

        // without free space for a private copy the restore needs a confirmation
        System.setProperty( "inet.maintenance.backup.archive.spaceReserveBytes", String.valueOf( Long.MAX_VALUE / 2 ) );
        try
        {
            HttpResponse<String> refused = call( "maintenance_backup_restorejobdata", restore );
            assertEquals( 400, refused.statusCode() );
            // The refusal starts with a code in brackets that tells which confirmation is missing.
            assertTrue( refused.body().startsWith( "[RESTORE_CONFIRMATION:INSUFFICIENT_STAGING_SPACE]" ), refused.body() );
            // The body has a single closing brace, so replace adds the confirmation flag just
            // before it.
            assertEquals( 200, call( "maintenance_backup_restorejobdata", restore.replace( "}", ",\"confirmDegradedStaging\":true}" ) ).statusCode() );
        }
        finally
        {
            // Cleared in finally so the huge reserve cannot reach later restores in the same JVM.
            System.clearProperty( "inet.maintenance.backup.archive.spaceReserveBytes" );
        }
        Map<?, ?> status = awaitStatus( s -> "PAUSED".equals( s.get( "status" ) ) );
        assertEquals( "PREFLIGHT", status.get( "phase" ) );
        assertEquals( "Selected task '" + SETTINGS + "' does not support backup version 99.1", status.get( "pauseReason" ) );
        // While this plan is paused, a second restore is refused.
        assertEquals( "A restore plan is already active", call( "maintenance_backup_restorejobdata", restore ).body() );

        // the restart after a restore
        int restartsBefore = TestServer.RESTARTS.get();
        assertEquals( 200, call( "maintenance_restartserver", null ).statusCode() );
        assertEquals( restartsBefore + 1, TestServer.RESTARTS.get() );
        // After that restart the plan paused in preflight turns ABANDONED and is then dismissed.
        dismiss( awaitStatus( s -> "ABANDONED".equals( s.get( "status" ) ) ) );
    }

    @Test
    public void backupZipNamedAtStartIsRestored() throws Exception
    {
        String location = useOwnLocation();
        String definition = UUID.randomUUID().toString();
        // The backup settings name this test's location and one definition with a random id, which
        // must appear after the restore.
        Path zip = backupZip( "Imported", "26.10", SETTINGS + "/backupsettings.properties", "BackupLocation=" + location.replace( "\\", "/" )
            + "\nBackupDefinitions=[{\"name\":\"Imported\",\"id\":\"" + definition + "\",\"numberOfVersions\":1,\"allTasks\":true}]\n" );
        // The restore is requested at start through this system property.
        System.setProperty( "restorebackupfile", zip.toString() );
        // the start of the plugin restores the zip
        new InetMaintenanceServerPlugin().init( ServerPluginManager.getInstance() );
        // The plugin's init consumes the property by clearing it, and a restore starts and soon
        // expects a restart.
        assertNull( System.getProperty( "restorebackupfile" ) );
        awaitStatus( s -> Boolean.TRUE.equals( s.get( "expectedRestart" ) ) );
        restarted().resumeOnStartup();
        dismiss( awaitStatus( s -> "COMPLETED".equals( s.get( "status" ) ) ) );
        assertTrue( call( "maintenance_backup_getdefinitions", null ).body().contains( definition ) );
        deleteDefinition( definition );
    }

    /**
     * A coordinator over the same data folder, as the program makes it when it starts again.
     */
    private static RestoreCoordinator restarted()
    {
        // The default setup controller and a restart that does nothing, as in a new start of the
        // program.
        return RestoreRulesTest.coordinator( RestoreCoordinatorDefaults.createSetupController(), id -> {} );
    }

    private static HttpResponse<String> call( String method, String json )
    {
        return TestServer.call( method, json );
    }

    private static Map<?, ?> json( String method )
    {
        return new Json().fromJson( call( method, null ).body(), Map.class );
    }

    private static Map<?, ?> currentStatus()
    {
        // Null while no restore plan exists.
        return (Map<?, ?>)json( "maintenance_backup_getsettings" ).get( "restoreStatus" );
    }

    /**
     * Waits until the restore state shown by maintenance_backup_getsettings meets the condition.
     */
    private static Map<?, ?> awaitStatus( Predicate<Map<?, ?>> condition ) throws InterruptedException
    {
        // A null status counts as not met, so waiting continues until a plan is shown.
        return await( RestoreTest::currentStatus, status -> status != null && condition.test( status ) );
    }

    private static <T> T await( Supplier<T> value, Predicate<T> condition ) throws InterruptedException
    {
        T current = value.get();
        // Polls at most 300 times with 100 ms pauses, about 30 seconds, then asserts the condition
        // on the last value, which also becomes the failure message.
        for( int i = 0; i < 300 && !condition.test( current ); i++ )
        {
            Thread.sleep( 100 );
            current = value.get();
        }
        assertTrue( condition.test( current ), String.valueOf( current ) );
        return current;
    }

    private static void dismiss( Map<?, ?> status )
    {
        // The id comes from the status map; a status of 200 is the only thing checked.
        assertEquals( 200, call( "maintenance_backup_dismissrestore", "{\"id\":\"" + status.get( "restoreId" ) + "\"}" ).statusCode() );
    }

    private static String useOwnLocation() throws IOException
    {
        // Created inside the server's data folder; the server is then switched to it so backups of
        // different tests do not mix.
        String path = Files.createTempDirectory( TestServer.dataDir(), "restore" ).toString();
        assertEquals( 200, call( "maintenance_backup_changelocation", new Json().toJson( Map.of( "path", path ) ) ).statusCode() );
        return path;
    }

    private static String newDefinition( String name, boolean allTasks )
    {
        // The save response is not read; the id is looked up by name, which the callers keep
        // unique with a UUID.
        call( "maintenance_backup_savedefinition", "{\"name\":\"" + name + "\",\"numberOfVersions\":1,\"allTasks\":" + allTasks + "}" );
        return find( json( "maintenance_backup_getdefinitions" ).get( "definitions" ), d -> name.equals( d.get( "name" ) ) ).orElseThrow().get( "id" ).toString();
    }

    private static void deleteDefinition( String id )
    {
        assertEquals( 200, call( "maintenance_backup_deletedefinition", "{\"id\":\"" + id + "\"}" ).statusCode() );
    }

    /**
     * Waits for the first stored backup that meets the condition and returns its id.
     */
    private static String awaitJob( Predicate<Map<?, ?>> condition ) throws InterruptedException
    {
        // Polls the backup job list until a job matches, and returns the jobid of the first match.
        return await( () -> find( json( "maintenance_backup_getbackupjobs" ).get( "jobs" ), condition ), Optional::isPresent ).get().get( "jobid" ).toString();
    }

    private static Optional<Map<?, ?>> find( Object list, Predicate<Map<?, ?>> condition )
    {
        // Each list element is cast to a map, so a non-map element would end the search with a
        // ClassCastException.
        return ((List<?>)list).stream().<Map<?, ?>> map( Map.class::cast ).filter( condition ).findFirst();
    }

    private static UserAccount activeUser()
    {
        UserManager users = UserManager.getInstance();
        // The loop has no exit condition of its own: it returns the first active account, and if
        // none is active, next() throws NoSuchElementException.
        for( Iterator<GUID> ids = users.getIteratorOverUserAccountIDs(); ; )
        {
            UserAccount account = users.getUserAccount( ids.next() );
            if( account.isActive() )
            {
                return account;
            }
        }
    }

    /**
     * Writes a backup zip with one task entry.
     */
    private static Path backupZip( String name, String version, String entry, String content ) throws IOException
    {
        // backup.information in the JSON form of a finished backup of the given version, with only
        // the backup settings in its task keys.
        String information = "{\"appNameAndVersion\":\"Application Server " + version + "\",\"jobid\":\"" + UUID.randomUUID() + "\",\"name\":\"" + name
            + "\",\"created\":1,\"taskKeys\":[\"" + SETTINGS + "\"],\"runningStatus\":{\"finished\":true},\"contentInformation\":{\"path\":\"x\"}}";
        return zip( Files.createTempFile( TestServer.dataDir(), "restore", ".zip" ), "backup.information", information, entry, content );
    }

    /**
     * Writes a zip of the given name and content pairs.
     */
    static Path zip( Path zip, String... entries ) throws IOException
    {
        try( ZipOutputStream out = new ZipOutputStream( Files.newOutputStream( zip ) ) )
        {
            // Entries come as name and content pairs, so an odd count throws on the missing
            // content.
            for( int i = 0; i < entries.length; i += 2 )
            {
                out.putNextEntry( new ZipEntry( entries[i] ) );
                // The content is written as UTF-8 bytes; the try block closes the stream, which
                // finishes the zip.
                out.write( entries[i + 1].getBytes( StandardCharsets.UTF_8 ) );
            }
        }
        return zip;
    }
}
