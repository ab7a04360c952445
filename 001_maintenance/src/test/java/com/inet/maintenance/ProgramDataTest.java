/*
 * Drives the program data service methods against the test server's real persistence folder.
 * folder() reads the folder in use, programData() the state the service reports, validate() the
 * type it gives a path, and change() builds a change request. A COPY runs in the background, so
 * copied() polls until progress drops below zero. Each test that moves the data moves it back and
 * calls unconfigure() in finally, then checks that folder() is the old folder again.
 * TestServer.RESTARTS shows which changes restarted the program.
 */
package com.inet.maintenance;

import static com.inet.maintenance.LoginModificationTest.ok;
import static com.inet.maintenance.LoginModificationTest.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;

/**
 * The program data folder: its paths, the check of a new folder, and the change to a new folder (NEW, and
 * COPY in the background). Each change is undone through the program at the end, so the other tests keep their data.
 */
public class ProgramDataTest
{
    private static Path folder()
    {
        TestServer.get();
        // The persistence folder lies inside the program data folder, whose path the service
        // reports as appdatapath.
        return ((FilePersistence)Persistence.getRecoveryEnabledInstance()).getPersistenceFolder();
    }

    private static JsonObject programData()
    {
        return ok( "maintenance_getprogramdata", null ).getAsJsonObject();
    }

    private static String validate( Object path )
    {
        return ok( "maintenance_validatepath", "{\"path\":\"" + path + "\"}" ).getAsJsonObject().get( "type" ).getAsString();
    }

    private static String change( Object path, String type, String action )
    {
        // The path is put into the JSON without escaping.
        return "{\"path\":\"" + path + "\",\"type\":\"" + type + "\",\"action\":\"" + action + "\"}";
    }

    /**
     * @return the state after the copy has ended
     */
    private static JsonObject copied() throws InterruptedException
    {
        // progress is -1 when no copy runs and 0 or more while one does. The loop gives up after
        // 200 rounds of 50 ms, about 10 seconds, and returns the state either way, so a copy still
        // running makes the later checks fail rather than hang.
        for( int i = 0; i < 200 && programData().get( "progress" ).getAsInt() >= 0; i++ )
        {
            Thread.sleep( 50 );
        }
        return programData();
    }

    /**
     * Forgets the configured program data folder, as at the start.
     */
    private static void unconfigure()
    {
        // Removing the configured path and resetting the persistence makes the next access use the
        // default folder again.
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.APP_DATA_PATH.getKey(), null );
        Persistence.reset();
    }

    @Test
    public void programDataPaths()
    {
        JsonObject data = programData();
        assertEquals( folder().getParent().toString(), data.get( "appdatapath" ).getAsString() );
        assertEquals( TestServer.dataDir().resolve( "appdata" ).toString(), data.get( "appdatapath" ).getAsString() );
        // With nothing changed there is no unconfiguredpath and no copy, so progress is -1.
        assertFalse( data.has( "unconfiguredpath" ) );
        assertEquals( "persistence", data.get( "workingDir" ).getAsString() );
        assertEquals( -1, data.get( "progress" ).getAsInt() );
    }

    @Test
    public void validateTellsWhatAFolderHolds() throws Exception
    {
        Path dir = Files.createTempDirectory( "p8validate" );
        Files.createDirectories( dir.resolve( "full/x" ) );
        Files.createDirectories( dir.resolve( "empty" ) );
        Files.createFile( dir.resolve( "file" ) );
        // A missing folder is UNKNOWN, an empty one EMPTY, and one with content FULL.
        assertEquals( "UNKNOWN", validate( dir.resolve( "missing" ) ) );
        assertEquals( "EMPTY", validate( dir.resolve( "empty" ) ) );
        assertEquals( "FULL", validate( dir.resolve( "full" ) ) );
        // Invalid are: a file, a relative path, the empty string, the data folder, a folder inside
        // it, its parent, and paths that lead to those through . or .. steps.
        for( Object invalid : new Object[] { dir.resolve( "file" ), "relative/dir", "", folder(), folder().resolve( "usersandgroups" ), folder().getParent(), folder().getParent() + "/.", folder() + "/../" + folder().getFileName() + "/sub" } )
        {
            assertEquals( "INVALID", validate( invalid ), invalid.toString() );
        }
    }

    @Test
    public void copyMovesTheDataAndItsPathsInTheBackgroundThenRestarts() throws Exception
    {
        Path old = folder();
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        Path own = old.resolve( "p8" );
        Files.createDirectories( own );
        Files.writeString( own.resolve( "marker.txt" ), "p8" );
        // Both settings point into the data folder, so the copy must carry them to the new place.
        config.put( ConfigKey.ADHOC_DATALOCATION_DIRECTORY.getKey(), own.toString() );
        // a plain path and a file URI
        config.put( ConfigKey.CCREPOSITORY_PATHLIST.getKey(), own + ";Main|file:/srv/other;Other" );
        Path target = Files.createTempDirectory( "p8copy" ).resolve( "new" );
        // The restart count before the change, so one restart per change can be checked.
        int restarts = TestServer.RESTARTS.get();
        try
        {
            // the copy thread waits at its start (MaintenanceMode.start) while this lock is held
            synchronized( MaintenanceMode.class )
            {
                // While the lock is held the copy is accepted but has not begun, so a second
                // request is refused, progress is 0 and changedpath names the target.
                ok( "maintenance_changepath", change( target, "UNKNOWN", "COPY" ) );
                assertEquals( "The program data is already being copied.", refused( "maintenance_changepath", change( target, "UNKNOWN", "COPY" ) ) );
                JsonObject running = programData();
                assertEquals( 0, running.get( "progress" ).getAsInt() );
                assertEquals( target.toString(), running.get( "changedpath" ).getAsString() );
            }
            JsonObject done = copied();
            assertTrue( done.get( "finished" ).getAsBoolean(), done.toString() );
            assertEquals( restarts + 1, TestServer.RESTARTS.get() );
            assertEquals( target.toString(), done.get( "appdatapath" ).getAsString() );
            // After the change the old program data folder is reported as unconfiguredpath.
            assertEquals( old.getParent().toString(), done.get( "unconfiguredpath" ).getAsString() );
            Path moved = target.resolve( "persistence/p8" );
            assertEquals( "p8", Files.readString( moved.resolve( "marker.txt" ) ) );
            assertTrue( Files.isDirectory( target.resolve( "persistence/usersandgroups/users" ) ) );
            // COPY removes the old folder.
            assertFalse( Files.exists( old ) );
            assertEquals( moved.toString(), config.get( ConfigKey.ADHOC_DATALOCATION_DIRECTORY.getKey() ) );
            assertEquals( moved.toUri() + ";Main|file:///srv/other;Other", config.get( ConfigKey.CCREPOSITORY_PATHLIST.getKey() ) );
        }
        finally
        {
            config.put( ConfigKey.ADHOC_DATALOCATION_DIRECTORY.getKey(), null );
            config.put( ConfigKey.CCREPOSITORY_PATHLIST.getKey(), null );
            // Copies back to the old folder's parent with the type validate gives it now. This is
            // done in finally, so a failed assertion still restores the data.
            ok( "maintenance_changepath", change( old.getParent(), validate( old.getParent() ), "COPY" ) );
            copied();
            unconfigure();
        }
        assertEquals( old, folder() );
        assertEquals( "p8", Files.readString( own.resolve( "marker.txt" ) ) );
        // Two restarts, one for each copy.
        assertEquals( restarts + 2, TestServer.RESTARTS.get() );
        Files.delete( own.resolve( "marker.txt" ) );
        Files.delete( own );
    }

    @Test
    public void newUsesTheFolderAsItIsThenRestarts() throws Exception
    {
        Path old = folder();
        Path target = Files.createTempDirectory( "p8new" ).resolve( "created" );
        int restarts = TestServer.RESTARTS.get();
        try
        {
            // NEW switches to the target without copying, so the old data stays in its folder.
            ok( "maintenance_changepath", change( target, "UNKNOWN", "NEW" ) );
            assertEquals( restarts + 1, TestServer.RESTARTS.get() );
            assertEquals( target.resolve( "persistence" ), folder() );
            assertEquals( target.toString(), programData().get( "appdatapath" ).getAsString() );
            assertTrue( Files.isDirectory( old.resolve( "usersandgroups/users" ) ) );
        }
        finally
        {
            // Switches back with NEW, since the old folder still holds its data.
            ok( "maintenance_changepath", change( old.getParent(), "FULL", "NEW" ) );
            unconfigure();
        }
        assertEquals( old, folder() );
    }

    @Test
    public void wrongChangeRequestsChangeNothing() throws Exception
    {
        Path old = folder();
        Path file = Files.createTempFile( "p8", ".txt" );
        int restarts = TestServer.RESTARTS.get();
        // A folder below a file cannot be created, and the message names the persistence folder
        // inside it.
        assertEquals( "The folder " + file.resolve( "sub/persistence" ) + " could not be created.",
                      refused( "maintenance_changepath", change( file.resolve( "sub" ), "UNKNOWN", "NEW" ) ) );
        // The call itself is answered 200; the copy then reports the error in the state.
        ok( "maintenance_changepath", change( file.getParent().resolve( "p8invalid" ), "INVALID", "COPY" ) );
        assertEquals( "This folder cannot be used.", copied().get( "error" ).getAsString() );
        // A request without an action is answered 200.
        ok( "maintenance_changepath", "{\"path\":\"" + file.getParent() + "\",\"type\":\"EMPTY\"}" );
        // the folder that holds the data folder: the copy would delete its own source
        Files.writeString( old.resolve( "p8marker.txt" ), "p8" );
        ok( "maintenance_changepath", change( old.getParent(), "FULL", "COPY" ) );
        assertEquals( "This folder cannot be used.", copied().get( "error" ).getAsString() );
        // The marker is still there, so the refused copy deleted nothing.
        assertEquals( "p8", Files.readString( old.resolve( "p8marker.txt" ) ) );
        Files.delete( old.resolve( "p8marker.txt" ) );
        // a repository path that no file system serves: the failure of the copy is reported
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // A repository path with the http scheme is not a file path, so the copy fails and its
        // error names the path.
        config.put( ConfigKey.CCREPOSITORY_PATHLIST.getKey(), "http://localhost/repository;Main" );
        try
        {
            ok( "maintenance_changepath", change( Files.createTempDirectory( "p8remap" ), "EMPTY", "COPY" ) );
            JsonObject failed = copied();
            assertTrue( failed.get( "error" ).getAsString().contains( "http" ), failed.toString() );
            // A failed copy does not count as finished.
            assertFalse( failed.get( "finished" ).getAsBoolean() );
        }
        finally
        {
            config.put( ConfigKey.CCREPOSITORY_PATHLIST.getKey(), null );
            unconfigure();
        }
        // None of these requests restarted the program or moved the data folder.
        assertEquals( restarts, TestServer.RESTARTS.get() );
        assertEquals( old, folder() );
    }
}
