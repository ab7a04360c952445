/*
 * Drives the maintenance backup handlers of a running test server end to end: changing the backup
 * location, saving and deleting definitions, executing runs, cancelling queued and running jobs,
 * downloading, uploading and importing zips, deleting stored backups, and loading backups left on
 * disk at start. Most tests begin with location(), which points the server at a new empty temp
 * folder so counts per definition are not mixed with other tests' backups. Definitions come from
 * define() with a random name, and the static helpers jobs(), run() and await() read and poll the
 * backup list filtered by definition id; BackupRulesTest reuses them. Runs are asynchronous, so
 * results are read only after await() sees the expected count with nothing queued or running.
 */
package com.inet.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.inet.lib.json.Json;
import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.maintenance.api.backup.BackupTaskCompletionStatus;
import com.inet.maintenance.api.backup.BackupTaskManifestEntry;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.data.backup.BackupJobDefinition;
import com.inet.maintenance.server.data.backup.GetBackupDefinitionsResponseData;
import com.inet.maintenance.server.data.backup.GetBackupJobsResponseData;
import com.inet.maintenance.server.data.backup.GetBackupSettingsResponseData;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

/**
 * Backup location, definitions, runs, list, cancel, delete, download, upload, task icon and the start.
 */
public class BackupJobsTest
{
    /**
     * Shared serializer for request bodies and for reading the response data classes.
     */
    private static final Json JSON = new Json();

    @Test
    public void locationAndSettings() throws Exception
    {
        // Three refused inputs: a relative path, an empty string, and an existing regular file
        // inside the data folder.
        for( String path : List.of( "relative/dir", "", Files.createTempFile( TestServer.dataDir(), "file", "" ).toString() ) )
        {
            HttpResponse<String> refused = TestServer.call( "maintenance_backup_changelocation", JSON.toJson( Map.of( "path", path ) ) );
            assertEquals( 400, refused.statusCode() );
            // The expected message key follows from the input: empty gives "empty", the absolute
            // temp file path gives "notdir" because it is a file, and "relative/dir" gives
            // "absolute".
            String key = path.isEmpty() ? "empty" : path.startsWith( "/" ) ? "notdir" : "absolute";
            assertEquals( InetMaintenanceServerPlugin.MSG.getMsg( "backup.changepath." + key ), refused.body() );
        }
        Path location = location();
        // One finished run makes sure the new location holds at least one backup with a size.
        run( define( "[\"general.configuration\"]", 5 ), 1 );
        HttpResponse<String> response = TestServer.call( "maintenance_backup_getsettings", null );
        GetBackupSettingsResponseData settings = JSON.fromJson( response.body(), GetBackupSettingsResponseData.class );
        assertEquals( location.toString(), settings.getLocation() );
        // backupSpace must equal the summed content size of all listed jobs.
        long size = 0;
        for( BackupJobDefinition job : JSON.fromJson( TestServer.call( "maintenance_backup_getbackupjobs", null ).body(), GetBackupJobsResponseData.class ).getJobs() )
        {
            size += job.getContentInformation().getSize();
        }
        assertTrue( size > 0 );
        assertEquals( size, settings.getBackupSpace() );
        assertTrue( settings.getFreeSpace() > 0 && settings.getSystemSpace() > 0, response.body() );
        // The settings response also lists the available backup tasks, which include the user
        // settings task.
        assertTrue( response.body().contains( "\"key\":\"general.usersettings\"" ), response.body() );

        // The icon is fetched as raw bytes so the PNG content type and a non-empty body can be
        // checked.
        HttpResponse<byte[]> icon = send( HttpRequest.newBuilder( TestServer.uri( "/maintenance/getBackupTaskIcon?key=general.configuration" ) ).build(), HttpResponse.BodyHandlers.ofByteArray() );
        assertEquals( "image/png", icon.headers().firstValue( "Content-Type" ).orElse( "" ) );
        assertTrue( icon.body().length > 0 );
    }

    @Test
    public void definitions()
    {
        // Three versions at creation, changed to four below, so the save is seen to update rather
        // than keep the old value.
        UUID id = define( "[\"general.configuration\"]", 3 );
        BackupDefinition definition = definition( id );
        definition.setNumberOfVersions( 4 );
        // The definition read back from the server is sent again with one field changed, so its id
        // addresses the existing entry.
        assertEquals( 200, TestServer.call( "maintenance_backup_savedefinition", JSON.toJson( definition ) ).statusCode() );
        assertEquals( 4, definition( id ).getNumberOfVersions() );
        assertEquals( List.of( "general.configuration" ), definition( id ).getItems() );
        assertEquals( 200, TestServer.call( "maintenance_backup_deletedefinition", "{\"id\":\"" + id + "\"}" ).statusCode() );
        // definition() returns null once the id is no longer listed.
        assertEquals( null, definition( id ) );
    }

    @Test
    public void executeWritesTasksAndKeepsVersions() throws Exception
    {
        location();
        // A unique folder under AllUsers in the recovery-enabled persistence gives the user
        // settings task content whose presence can be checked in allusers.zip.
        PersistenceEntry allUsers = Persistence.getRecoveryEnabledInstance().resolve( "AllUsers/p4-" + UUID.randomUUID() );
        allUsers.resolve( "settings" ).setBytes( new byte[] { 1 } );
        // This .DS_Store entry is expected to be left out of the archive, as the assertFalse below
        // checks.
        allUsers.resolve( ".DS_Store" ).setBytes( new byte[] { 2 } );
        // Null items means allTasks true, so every task is backed up; two versions are kept.
        UUID id = define( null, 2 );
        List<BackupJobDefinition> jobs;
        try
        {
            // Three runs against a limit of two versions: await expects exactly two stored backups
            // afterwards, so the oldest must be removed.
            for( int i = 0; i < 3; i++ )
            {
                assertEquals( 200, TestServer.call( "maintenance_backup_execute", "{\"id\":\"" + id + "\"}" ).statusCode() );
            }
            jobs = await( id, 2 );
        }
        finally
        {
            // The temporary persistence entries are removed even if the runs fail, so later tests
            // do not see them.
            allUsers.deleteTree();
        }
        // jobs() lists newest first, so this is the last run.
        BackupJobDefinition job = jobs.get( 0 );
        assertTrue( job.getRunningStatus().isFinished(), job.getRunningStatus().getTaskErrors().toString() );
        // Three manifest entries are expected, matching the three task folders read below, each
        // completed with SUCCESS.
        assertEquals( 3, job.getTaskManifest().getTasks().size() );
        for( BackupTaskManifestEntry entry : job.getTaskManifest().getTasks() )
        {
            assertEquals( BackupTaskCompletionStatus.SUCCESS, entry.getCompletionStatus() );
        }
        Path folder = Path.of( job.getContentInformation().getPath() );
        // The manifest stored in the backup folder must serialize the same as the one reported in
        // the job list.
        assertEquals( JSON.toJson( job.getTaskManifest() ), JSON.toJson( BackupSettings.readTaskManifest( folder ) ) );
        // The backed up settings must contain this definition's id.
        assertTrue( Files.readString( folder.resolve( "general.backupsettings/backupsettings.properties" ) ).contains( id.toString() ) );
        try( var files = Files.list( folder.resolve( "general.configuration" ) ) )
        {
            assertTrue( files.anyMatch( file -> file.toString().endsWith( ".properties" ) ) );
        }
        // usersandgroups.zip must hold at least one entry under users/.
        assertTrue( entries( Files.readAllBytes( folder.resolve( "general.usersettings/usersandgroups.zip" ) ) ).stream().anyMatch( name -> name.startsWith( "users/" ) ) );
        List<String> allUsersZip = entries( Files.readAllBytes( folder.resolve( "general.usersettings/allusers.zip" ) ) );
        assertTrue( allUsersZip.contains( allUsers.getName() + "/settings" ), allUsersZip.toString() );
        assertFalse( allUsersZip.contains( allUsers.getName() + "/.DS_Store" ), allUsersZip.toString() );

        // Executing an unknown definition id is refused with 400.
        HttpResponse<String> unknown = TestServer.call( "maintenance_backup_execute", "{\"id\":\"" + UUID.randomUUID() + "\"}" );
        assertEquals( 400, unknown.statusCode() );
    }

    @Test
    public void cancelQueuedAndRunning() throws Exception
    {
        location();
        // 4000 small entries under AllUsers make the user settings backup slow enough to see it
        // queued and running before it ends.
        PersistenceEntry bulk = Persistence.getRecoveryEnabledInstance().resolve( "AllUsers/p4-bulk-" + UUID.randomUUID() );
        for( int i = 0; i < 4000; i++ )
        {
            bulk.resolve( "f" + i ).setBytes( new byte[100] );
        }
        // A separate definition with one finished run supplies a job id for cancelling an already
        // finished backup.
        UUID finishedId = define( "[\"general.configuration\"]", 5 );
        UUID finished = run( finishedId, 1 ).get( 0 ).getJobId();
        UUID id = define( "[\"general.usersettings\"]", 5 );
        try
        {
            // Two executes of the same definition: the first starts and the second is expected to
            // wait behind it, which the filter below relies on.
            TestServer.call( "maintenance_backup_execute", "{\"id\":\"" + id + "\"}" );
            TestServer.call( "maintenance_backup_execute", "{\"id\":\"" + id + "\"}" );
            BackupJobDefinition queued = jobs( id ).stream().filter( job -> job.getRunningStatus().isWaiting() ).findFirst().get();
            // Cancelling a queued job removes it from the list at once, without polling.
            assertEquals( 200, TestServer.call( "maintenance_backup_cancelbackupjobs", "{\"id\":\"" + queued.getJobId() + "\"}" ).statusCode() );
            assertFalse( jobs( id ).stream().anyMatch( job -> job.getJobId().equals( queued.getJobId() ) ) );
            BackupJobDefinition running = null;
            // Polls up to 500 times at 10 ms for the first execute to reach running.
            for( int i = 0; i < 500 && running == null; i++ )
            {
                running = jobs( id ).stream().filter( job -> job.getRunningStatus().isRunning() ).findFirst().orElse( null );
                Thread.sleep( 10 );
            }
            UUID runningId = running.getJobId();
            // canceling a finished backup leaves it and the running one alone
            assertEquals( 200, TestServer.call( "maintenance_backup_cancelbackupjobs", "{\"id\":\"" + finished + "\"}" ).statusCode() );
            // A short pause so any effect of that cancel on other jobs would show before the
            // checks.
            Thread.sleep( 200 );
            assertTrue( jobs( id ).stream().anyMatch( job -> job.getJobId().equals( runningId ) && job.getRunningStatus().isRunning() ) );
            // The finished backup is still stored.
            assertEquals( 1, jobs( finishedId ).size() );
            assertEquals( 200, TestServer.call( "maintenance_backup_cancelbackupjobs", "{\"id\":\"" + runningId + "\"}" ).statusCode() );
            // After the cancel the running job must leave the list; count 0 means no stored backup
            // of this definition remains either.
            await( id, 0 );
            // the runner deletes the folder after the backup has left the list
            Path runningFolder = Path.of( running.getContentInformation().getPath() );
            // Up to 200 polls at 50 ms, about 10 seconds, for the folder removal.
            for( int i = 0; i < 200 && Files.exists( runningFolder ); i++ )
            {
                Thread.sleep( 50 );
            }
            assertFalse( Files.exists( runningFolder ) );
        }
        finally
        {
            // The bulk entries are removed whatever the outcome.
            bulk.deleteTree();
        }
        HttpResponse<String> unknown = TestServer.call( "maintenance_backup_cancelbackupjobs", "{\"id\":\"" + UUID.randomUUID() + "\"}" );
        // Cancelling an unknown id returns the cancel-failed message as body.
        assertEquals( InetMaintenanceServerPlugin.MSG.getMsg( "backup.cancel.failed" ), unknown.body() );
    }

    @Test
    public void downloadUploadAndDelete() throws Exception
    {
        Path location = location();
        // One run with configuration and backup settings; the download below asks for the
        // configuration task only.
        BackupJobDefinition job = run( define( "[\"general.configuration\",\"general.backupsettings\"]", 5 ), 1 ).get( 0 );
        // The tasks parameter is a URL-encoded JSON array holding general.configuration.
        String download = "/maintenance/maintenance_backup_download?jobid=" + job.getJobId() + "&tasks=%5B%22general.configuration%22%5D";
        byte[] zip = send( HttpRequest.newBuilder( TestServer.uri( download ) ).build(), HttpResponse.BodyHandlers.ofByteArray() ).body();
        List<String> names = entries( zip );
        // The zip starts with backup.information, followed only by files of the requested task.
        assertEquals( "backup.information", names.get( 0 ) );
        assertTrue( names.stream().skip( 1 ).allMatch( name -> name.startsWith( "general.configuration/" ) ), names.toString() );
        // An unknown jobid is answered with the not-found message.
        assertEquals( InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.download.notfound" ), TestServer.get( "/maintenance/maintenance_backup_download?jobid=nope" ).body() );

        String name = "p4-up-" + UUID.randomUUID();
        assertEquals( 200, upload( name + ".zip", zip ).statusCode() );
        // The same zip is written into the parent of the backup location as name-x.zip, outside
        // the location, as a source for external imports.
        Path file = Files.write( location.resolve( "../" + name + "-x.zip" ).normalize(), zip );
        // Three sources are imported: a plain file path, a file: URI of the same file, and the
        // server's own download URL.
        for( String source : List.of( file.toString(), file.toUri().toString(), TestServer.uri( download ).toString() ) )
        {
            assertEquals( 200, TestServer.call( "maintenance_backup_uploadexternaljob", JSON.toJson( Map.of( "backupLocation", source ) ) ).statusCode() );
        }
        // Every backup of the definition except the original run is an upload or import, since all
        // carry the definition id from backup.information.
        List<BackupJobDefinition> imported = jobs( job.getDefinitionId() ).stream().filter( j -> !j.getJobId().equals( job.getJobId() ) ).collect( Collectors.toList() );
        // The folder names show the naming: the URL import is named after its last path segment,
        // and the second import of name-x gets the suffix " (2)" instead of reusing the folder.
        assertEquals( List.of( "maintenance_backup_download", name, name + "-x", name + "-x (2)" ), imported.stream().map( j -> Path.of( j.getContentInformation().getPath() ).getFileName().toString() ).sorted().collect( Collectors.toList() ) );
        Path uploaded = location.resolve( name );
        // The zip held only the configuration task, so that is the only task key.
        assertEquals( List.of( "general.configuration" ), imported.get( 0 ).getTaskKeys() );
        // The first task file of the original backup and of the uploaded copy must have the same
        // content.
        assertEquals( Files.readString( Path.of( job.getContentInformation().getPath(), names.get( 1 ) ) ), Files.readString( uploaded.resolve( names.get( 1 ) ) ) );

        // A zip with a single entry and no backup.information is refused both as upload and as
        // external import, with the file name in the message.
        ByteArrayOutputStream noBackup = new ByteArrayOutputStream();
        try( ZipOutputStream out = new ZipOutputStream( noBackup ) )
        {
            out.putNextEntry( new ZipEntry( "readme.txt" ) );
        }
        assertEquals( InetMaintenanceServerPlugin.MSG.getMsg( "backup.upload.nobackup", "other.zip" ), upload( "other.zip", noBackup.toByteArray() ).body() );
        // Overwrites the external file with the invalid zip, so the import reads the bad content
        // from the same path.
        Files.write( file, noBackup.toByteArray() );
        assertEquals( InetMaintenanceServerPlugin.MSG.getMsg( "backup.upload.nobackup", file.getFileName() ), TestServer.call( "maintenance_backup_uploadexternaljob", JSON.toJson( Map.of( "backupLocation", file.toString() ) ) ).body() );
        // Calling the upload handler without a file gives the no-upload message.
        assertEquals( InetMaintenanceServerPlugin.MSG.getMsg( "backup.upload.noupload" ), TestServer.call( "maintenance_backup_uploadjob", null ).body() );

        // The upload is found by its folder path, since every copy carries the same definition id.
        UUID uploadedId = jobs( job.getDefinitionId() ).stream().filter( j -> j.getContentInformation().getPath().equals( uploaded.toString() ) ).findFirst().get().getJobId();
        assertEquals( 200, TestServer.call( "maintenance_backup_deletebackupjobs", "{\"id\":\"" + uploadedId + "\"}" ).statusCode() );
        assertFalse( Files.exists( uploaded ) );
        // Deleting one of the five backups of the definition leaves four: the original and three
        // imports.
        assertEquals( 4, jobs( job.getDefinitionId() ).size() );
    }

    @Test
    public void unfinishedBackupIsCanceledAtStart() throws Exception
    {
        // A stored backup whose information still says running, as a stop during a run would leave
        // it.
        Path folder = location().resolve( "unfinished" );
        Files.createDirectories( folder );
        UUID id = UUID.randomUUID();
        Files.writeString( folder.resolve( "backup.information" ), "{\"jobid\":\"" + UUID.randomUUID() + "\",\"definitionid\":\"" + id + "\",\"name\":\"Unfinished\",\"taskKeys\":[],\"runningStatus\":{\"running\":true,\"waiting\":false},\"contentInformation\":{\"path\":\"" + folder + "\",\"started\":1}}" );
        // The file key identifies the file itself rather than its path, so a different key after
        // the scan shows a new file took the old one's place.
        Object stored = Files.readAttributes( folder.resolve( "backup.information" ), BasicFileAttributes.class ).fileKey();
        // A new BackupSettings instance scans the stored backups as at start.
        new BackupSettings().initializeStoredBackups();
        // the information is replaced by a new file, never rewritten in place where a stop would leave it empty
        assertNotEquals( stored, Files.readAttributes( folder.resolve( "backup.information" ), BasicFileAttributes.class ).fileKey() );
        BackupJobDefinition job = jobs( id ).get( 0 );
        assertFalse( job.getRunningStatus().isRunning() );
        // The cancel gives the backup an end time.
        assertTrue( job.getContentInformation().getEnded() > 0 );
        // The cancel error is expected under the key "null" rather than under a task key.
        assertEquals( InetMaintenanceServerPlugin.MSG.getMsg( "backup.error.canceled" ), job.getRunningStatus().getTaskErrors().get( "null" ) );
    }

    @Test
    public void backupCopiedFromSiblingLocation() throws Exception
    {
        Path location = location();
        // The sibling folder is the location path with "2" appended, a different folder whose name
        // merely starts with the location path; the information below records that path.
        Path sibling = Files.createDirectories( Path.of( location + "2", "Sib" ) );
        Path folder = Files.createDirectories( location.resolve( "Sib" ) );
        UUID id = UUID.randomUUID();
        Files.writeString( folder.resolve( "backup.information" ), "{\"jobid\":\"" + UUID.randomUUID() + "\",\"definitionid\":\"" + id + "\",\"name\":\"Copied\",\"taskKeys\":[],\"runningStatus\":{},\"contentInformation\":{\"path\":\"" + sibling + "\",\"started\":1,\"ended\":2}}" );
        BackupJobDefinition job = jobs( id ).get( 0 );
        // The listed path is the folder the information was found in, not the recorded sibling
        // path.
        assertEquals( folder.toString(), job.getContentInformation().getPath() );
        // Deleting removes only the folder the backup was found in; the sibling named by the stale
        // path stays.
        assertEquals( 200, TestServer.call( "maintenance_backup_deletebackupjobs", "{\"id\":\"" + job.getJobId() + "\"}" ).statusCode() );
        assertFalse( Files.exists( folder ) );
        assertTrue( Files.exists( sibling ) );
    }

    /**
     * Sets a new, empty backup location.
     */
    static Path location() throws Exception
    {
        // The temp folder lies in the server data folder and its name starts with p4-backups.
        Path location = Files.createTempDirectory( TestServer.dataDir(), "p4-backups" );
        assertEquals( 200, TestServer.call( "maintenance_backup_changelocation", JSON.toJson( Map.of( "path", location.toString() ) ) ).statusCode() );
        return location;
    }

    /**
     * Saves a new backup definition with a unique name.
     * @param items the JSON of the task keys, or null for all tasks
     * @return its id
     */
    static UUID define( String items, int versions )
    {
        String name = "p4 " + UUID.randomUUID();
        // The body is built by hand with items inserted raw, so null yields "items":null together
        // with allTasks true.
        TestServer.call( "maintenance_backup_savedefinition", "{\"name\":\"" + name + "\",\"numberOfVersions\":" + versions + ",\"allTasks\":" + (items == null) + ",\"items\":" + items + "}" );
        // The save answer is not read; the id is found by the unique name in the definitions list,
        // and get() fails the test if it is missing.
        return JSON.fromJson( TestServer.call( "maintenance_backup_getdefinitions", null ).body(), GetBackupDefinitionsResponseData.class ).getDefinitions().stream().filter( d -> name.equals( d.getName() ) ).findFirst().get().getId();
    }

    private static BackupDefinition definition( UUID id )
    {
        // Same lookup as define() but by id, with null when the id is not listed.
        return JSON.fromJson( TestServer.call( "maintenance_backup_getdefinitions", null ).body(), GetBackupDefinitionsResponseData.class ).getDefinitions().stream().filter( d -> id.equals( d.getId() ) ).findFirst().orElse( null );
    }

    /**
     * @return the queued, running and stored backups of a definition, newest first
     */
    static List<BackupJobDefinition> jobs( UUID definitionId )
    {
        // The full list of all definitions is fetched and filtered here by definition id, keeping
        // its order.
        List<BackupJobDefinition> jobs = JSON.fromJson( TestServer.call( "maintenance_backup_getbackupjobs", null ).body(), GetBackupJobsResponseData.class ).getJobs();
        return jobs.stream().filter( job -> definitionId.equals( job.getDefinitionId() ) ).collect( Collectors.toList() );
    }

    /**
     * Runs a backup of a definition and waits until it has ended.
     * @param count the number of backups of the definition expected then
     * @return the backups of the definition, newest first
     */
    static List<BackupJobDefinition> run( UUID definitionId, int count ) throws InterruptedException
    {
        assertEquals( 200, TestServer.call( "maintenance_backup_execute", "{\"id\":\"" + definitionId + "\"}" ).statusCode() );
        return await( definitionId, count );
    }

    /**
     * Waits until a definition has the given number of backups and none is queued or running.
     * @return the backups of the definition, newest first
     */
    static List<BackupJobDefinition> await( UUID definitionId, int count ) throws InterruptedException
    {
        List<BackupJobDefinition> jobs = null;
        // Up to 400 polls at 50 ms, about 20 seconds.
        for( int i = 0; i < 400; i++ )
        {
            jobs = jobs( definitionId );
            // Both the count and the quiet state are required: a queued or running backup is
            // already in the list, so checking the size alone could return before the runs end.
            if( jobs.size() == count && jobs.stream().noneMatch( job -> job.getRunningStatus().isWaiting() || job.getRunningStatus().isRunning() ) )
            {
                return jobs;
            }
            Thread.sleep( 50 );
        }
        // The message shows the last list read, to see what the server held at the timeout.
        throw new AssertionError( "expected " + count + " backups, found " + JSON.toJson( jobs ) );
    }

    private static <T> HttpResponse<T> send( HttpRequest request, HttpResponse.BodyHandler<T> handler ) throws Exception
    {
        // A new client for each request, so calls share no client state.
        return HttpClient.newHttpClient().send( request, handler );
    }

    private static HttpResponse<String> upload( String fileName, byte[] zip ) throws Exception
    {
        // A random boundary so it is unlikely to occur inside the zip bytes.
        String boundary = "p4" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Hand-written multipart body: one part named file with the given file name, then the raw
        // zip, then the closing boundary ending in --.
        body.writeBytes( ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes( StandardCharsets.UTF_8 ) );
        body.writeBytes( zip );
        body.writeBytes( ("\r\n--" + boundary + "--\r\n").getBytes( StandardCharsets.UTF_8 ) );
        return send( HttpRequest.newBuilder( TestServer.uri( "/maintenance/maintenance_backup_uploadjob" ) ).header( "Content-Type", "multipart/form-data; boundary=" + boundary ).POST( HttpRequest.BodyPublishers.ofByteArray( body.toByteArray() ) ).build(), HttpResponse.BodyHandlers.ofString() );
    }

    /**
     * @return the entry names of a zip in their order
     */
    static List<String> entries( byte[] zip ) throws Exception
    {
        List<String> names = new ArrayList<>();
        try( ZipInputStream in = new ZipInputStream( new ByteArrayInputStream( zip ) ) )
        {
            // getNextEntry returns null after the last entry, which ends the loop.
            for( ZipEntry entry; (entry = in.getNextEntry()) != null; )
            {
                names.add( entry.getName() );
            }
        }
        return names;
    }
}
