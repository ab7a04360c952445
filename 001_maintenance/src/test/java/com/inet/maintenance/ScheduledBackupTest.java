/*
 * Runs the task-planner job job.backup over HTTP routes of the test server: /taskplanner/info
 * lists definitions, /taskplanner/run starts a backup and /taskplanner/result serves its results.
 * Result 0 is the backup zip and result 1 the text report. The tests cover a successful run, input
 * validation, a run whose error condition is met, and /taskplanner/stop on a run that waits behind
 * another backup. Each test switches to its own empty backup location and creates its own
 * definition, whose id is read back from maintenance_backup_getdefinitions. Bodies are read as
 * JSON maps or, for the zip, as a list of entry names.
 */
package com.inet.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.inet.lib.json.Json;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.backup.runner.BackupRunner;

/**
 * The task-planner job job.backup run through the stand-in's route /taskplanner.
 */
public class ScheduledBackupTest
{
    private static final HttpClient CLIENT    = HttpClient.newHttpClient();

    /**
     * Key of the error handling condition; the tests append ".successful" or ".erroneous" to pick
     * the outcome that meets it.
     */
    private static final String     CONDITION = "job.backup.condition.errorhandling";

    @Test
    public void scheduledBackupGivesZipAndReport() throws Exception
    {
        useOwnLocation();
        String name = "Sched " + UUID.randomUUID();
        String id = newDefinition( name, "[\"general.configuration\",\"general.backupsettings\"]" );
        // The factory info lists each definition with its id as key and its name as display name.
        assertTrue( TestServer.get( "/taskplanner/info?factory=job.backup" ).body().contains( "\"key\":\"" + id + "\",\"displayName\":\"" + name + "\"" ) );

        // The run id r-<definition id> is later used to fetch the results of this run.
        Map<?, ?> run = json( runJob( "r-" + id, id, CONDITION + ".successful" ) );
        assertEquals( "FINISHED", run.get( "status" ), run.toString() );
        assertEquals( Boolean.TRUE, run.get( "conditionMet" ) );
        assertEquals( name, ((Map<?, ?>)run.get( "properties" )).get( "backup.name" ) );
        assertTrue( run.get( "summary" ).toString().contains( name ) );
        String report = TestServer.get( "/taskplanner/result?id=r-" + id + "&index=1" ).body();
        assertTrue( report.startsWith( "The backup \"" + name + "\" was successful." ), report );
        // The report counts the backed-up definitions, so only the digits are matched, not a fixed
        // number.
        assertTrue( report.matches( "(?s).*\\d+ backup definitions.*" ), report );
        List<String> entries = zipEntries( "/taskplanner/result?id=r-" + id + "&index=0" );
        // The zip holds backup.information and one folder per selected task.
        assertTrue( entries.containsAll( List.of( "backup.information", "general.configuration/System_Default.properties", "general.backupsettings/backupsettings.properties" ) ), entries.toString() );
    }

    @Test
    public void validationAndConditionOnErrors() throws Exception
    {
        useOwnLocation();
        // An empty selection fails with an error in the JSON body, before any backup starts.
        assertEquals( "No backup definition is selected.", json( runJob( null, "", null ) ).get( "error" ) );
        // A well-formed but unknown definition id is answered with status 400.
        HttpResponse<String> unknown = post( "/taskplanner/run?factory=job.backup", "{\"job.backup.selection\":\"" + UUID.randomUUID() + "\"}" );
        assertEquals( 400, unknown.statusCode() );
        assertEquals( "The selected backup definition does not exist.", json( unknown.body() ).get( "error" ) );

        String name = "Failing " + UUID.randomUUID();
        // One real task and one unknown task give a backup with errors, which meets the erroneous
        // condition.
        Map<?, ?> run = json( runJob( null, newDefinition( name, "[\"general.configuration\",\"no.such.task\"]" ), CONDITION + ".erroneous" ) );
        assertEquals( Boolean.TRUE, run.get( "conditionMet" ), run.toString() );
        String report = ((Map<?, ?>)((List<?>)run.get( "results" )).get( 1 )).get( "text" ).toString();
        assertTrue( report.startsWith( "The backup \"" + name + "\" had errors." ), report );
        // The report names the missing task.
        assertTrue( report.contains( "Backup task is not available: no.such.task" ), report );
    }

    @Test
    public void stopEndsAQueuedBackup() throws Exception
    {
        useOwnLocation();
        String id = newDefinition( "Queued " + UUID.randomUUID(), "[\"general.configuration\"]" );
        // a backup that keeps the runner busy until it is released
        BlockingStatus status = new BlockingStatus();
        BackupJob blocker = new BackupJob();
        blocker.setAppNameAndVersion( "Application Server 26.10" );
        blocker.setJobId( UUID.randomUUID() );
        blocker.setDefinitionId( UUID.randomUUID() );
        blocker.setName( "Blocker" );
        // No tasks, so the blocker does nothing but hold the runner through its running status.
        blocker.setTaskKeys( new ArrayList<>() );
        blocker.setContentInformation( new BackupContentInformation() );
        blocker.setRunningStatus( status );
        // Once added, the blocker keeps the runner busy, so the scheduled backup below can only
        // queue behind it.
        BackupRunner.getInstance().addJob( blocker );
        try
        {
            // Sent asynchronously because the run does not answer until its backup ends or is
            // stopped.
            CompletableFuture<HttpResponse<String>> run = CLIENT.sendAsync( runRequest( "q-" + id, id, CONDITION + ".successful" ), HttpResponse.BodyHandlers.ofString() );
            // Waits at most 10 seconds until the runner holds a job of this definition, so the
            // stop meets a queued backup.
            for( int i = 0; i < 100 && BackupRunner.getInstance().getJobs().stream().noneMatch( j -> id.equals( String.valueOf( j.getDefinitionId() ) ) ); i++ )
            {
                Thread.sleep( 100 );
            }
            assertEquals( "{\"stopped\":true}", post( "/taskplanner/stop?id=q-" + id, "" ).body() );
            // The pending run answers STOPPED within 10 seconds of the stop.
            assertEquals( "STOPPED", json( run.get( 10, TimeUnit.SECONDS ).body() ).get( "status" ) );
            HttpResponse<String> results = TestServer.get( "/api/backup/definitions/" + id + "/results" );
            // The stopped backup left no result for the definition.
            assertEquals( 404, results.statusCode() );
            assertEquals( "The backup does not exist.", results.body() );
        }
        finally
        {
            // Runs even when an assertion fails, so the blocker can end. The loop waits at most 10
            // seconds for its stored job to get an end time, then removes it.
            status.release.countDown();
            for( int i = 0; i < 100; i++ )
            {
                BackupJob stored = BackupSettings.backupJobForUUID( blocker.getJobId() );
                if( stored != null && stored.getContentInformation().getEnded() > 0 )
                {
                    new BackupSettings().removeBackup( stored );
                    break;
                }
                Thread.sleep( 100 );
            }
        }
    }

    /**
     * A running status whose end waits for the release, so the runner stays busy.
     */
    static class BlockingStatus extends BackupRunningStatus
    {
        /**
         * Counted down once by the test's finally block to let the blocked backup end.
         */
        private final transient CountDownLatch release = new CountDownLatch( 1 );

        @Override
        public void setRunning( boolean running )
        {
            super.setRunning( running );
            try
            {
                if( !running )
                {
                    // Only the call that ends the run blocks, for at most 20 seconds; the runner
                    // stays occupied meanwhile.
                    release.await( 20, TimeUnit.SECONDS );
                }
            }
            catch( InterruptedException e )
            {
                // Restores the interrupt flag so the runner's thread can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Sets a new empty backup location of this test.
     */
    static void useOwnLocation() throws IOException
    {
        String path = Files.createTempDirectory( TestServer.dataDir(), "backups" ).toString();
        HttpResponse<String> response = TestServer.call( "maintenance_backup_changelocation", new Json().toJson( Map.of( "path", path ) ) );
        // The body is used as the failure message, so a refused change of location shows its
        // reason.
        assertEquals( 200, response.statusCode(), response.body() );
    }

    /**
     * Saves a backup definition and returns its id.
     */
    static String newDefinition( String name, String items )
    {
        TestServer.call( "maintenance_backup_savedefinition", "{\"name\":\"" + name + "\",\"items\":" + items + ",\"allTasks\":false}" );
        // The id is cut from the raw JSON with a regex that expects "name" to be followed directly
        // by "id". Pattern.quote keeps characters in the name from acting as regex syntax.
        Matcher matcher = Pattern.compile( "\"name\":\"" + Pattern.quote( name ) + "\",\"id\":\"([^\"]+)\"" ).matcher( TestServer.call( "maintenance_backup_getdefinitions", null ).body() );
        assertTrue( matcher.find() );
        return matcher.group( 1 );
    }

    private static String runJob( String runId, String definitionId, String condition )
    {
        return send( runRequest( runId, definitionId, condition ) ).body();
    }

    private static HttpRequest runRequest( String runId, String definitionId, String condition )
    {
        // Without a condition the body has only the selection; the definition id goes in as is,
        // even when empty.
        String body = "{\"job.backup.selection\":\"" + definitionId + "\"" + (condition == null ? "" : ",\"condition\":{\"" + CONDITION + "\":\"" + condition + "\"}") + "}";
        // Without a run id the server is left to choose one.
        return HttpRequest.newBuilder( TestServer.uri( "/taskplanner/run?factory=job.backup" + (runId == null ? "" : "&id=" + runId) ) ).POST( HttpRequest.BodyPublishers.ofString( body ) ).build();
    }

    /**
     * Sends a POST with a body.
     */
    static HttpResponse<String> post( String path, String body )
    {
        return send( HttpRequest.newBuilder( TestServer.uri( path ) ).POST( HttpRequest.BodyPublishers.ofString( body ) ).build() );
    }

    private static HttpResponse<String> send( HttpRequest request )
    {
        try
        {
            return CLIENT.send( request, HttpResponse.BodyHandlers.ofString() );
        }
        catch( IOException | InterruptedException e )
        {
            // Wraps the checked exceptions so the helpers can be called without throws clauses.
            throw new IllegalStateException( e );
        }
    }

    /**
     * Reads a JSON object.
     */
    static Map<?, ?> json( String body )
    {
        return new Json().fromJson( body, Map.class );
    }

    /**
     * Downloads a zip and returns its entry names.
     */
    static List<String> zipEntries( String path ) throws Exception
    {
        HttpResponse<byte[]> response = CLIENT.send( HttpRequest.newBuilder( TestServer.uri( path ) ).build(), HttpResponse.BodyHandlers.ofByteArray() );
        assertEquals( 200, response.statusCode() );
        List<String> names = new ArrayList<>();
        try( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( response.body() ) ) )
        {
            // Reads only the entry names; the content of each entry is skipped.
            for( ZipEntry entry; (entry = zip.getNextEntry()) != null; )
            {
                names.add( entry.getName() );
            }
        }
        return names;
    }
}
