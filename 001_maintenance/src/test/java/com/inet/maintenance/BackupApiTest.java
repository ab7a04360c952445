/*
 * Exercises the REST endpoints under /api/backup against a running test server: listing and
 * reading definitions, executing one, polling its result, listing results and downloading them as
 * zip. Definitions are created through ScheduledBackupTest helpers with a random UUID in the name,
 * so list checks can look for one exact JSON entry among whatever other tests left behind. The run
 * tests first switch to a fresh backup location, start a job with a POST to .../execute, take the
 * job id from the quoted response body, and poll /api/backup/results/{job} until the run ends.
 * Unknown ids and paths are expected to be answered 404.
 */
package com.inet.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.inet.maintenance.server.backup.BackupSettings;

/**
 * The REST extension /api/backup with its definitions and results endpoints.
 */
public class BackupApiTest
{
    @Test
    public void definitions()
    {
        // The random UUID makes the name unique, so the contains check below cannot match a
        // definition made by another test.
        String name = "Api " + UUID.randomUUID();
        String id = ScheduledBackupTest.newDefinition( name, "[\"general.configuration\"]" );
        // The list entry is expected to carry only id and name, in that order, as compact JSON.
        assertTrue( TestServer.get( "/api/backup/definitions" ).body().contains( "{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}" ) );
        HttpResponse<String> definition = TestServer.get( "/api/backup/definitions/" + id );
        assertEquals( 200, definition.statusCode() );
        assertEquals( List.of( "general.configuration" ), ScheduledBackupTest.json( definition.body() ).get( "items" ) );
        // Each path must give 404: an unknown UUID, a segment that is not a UUID, execute and
        // results of unknown definitions, and an unknown top-level segment.
        for( String path : List.of( "definitions/" + UUID.randomUUID(), "definitions/no-uuid", "definitions/" + UUID.randomUUID() + "/execute", "definitions/" + UUID.randomUUID() + "/results", "nothing" ) )
        {
            assertEquals( 404, TestServer.get( "/api/backup/" + path ).statusCode(), path );
        }
    }

    @Test
    public void executeAndResults() throws Exception
    {
        // A fresh location keeps stored backups of other tests out of the results lists checked
        // below.
        ScheduledBackupTest.useOwnLocation();
        String name = "Api run " + UUID.randomUUID();
        String id = ScheduledBackupTest.newDefinition( name, "[\"general.configuration\",\"general.backupsettings\"]" );
        // Before any run the definition has no results, which is answered 404 with a plain text
        // message rather than an empty list.
        HttpResponse<String> none = TestServer.get( "/api/backup/definitions/" + id + "/results" );
        assertEquals( 404, none.statusCode() );
        assertEquals( "The backup does not exist.", none.body() );

        // The execute response body is the job id as a JSON string; stripping the quotes leaves
        // the bare UUID.
        String job = ScheduledBackupTest.post( "/api/backup/definitions/" + id + "/execute", "" ).body().replace( "\"", "" );
        Map<?, ?> status = null;
        // Polls at most 100 times at 100 ms, about 10 seconds; a non-200 answer sets status to
        // null so the loop keeps waiting for the job to appear, and it stops once neither running
        // nor waiting is true.
        for( int i = 0; i < 100 && (status == null || Boolean.TRUE.equals( status.get( "running" ) ) || Boolean.TRUE.equals( status.get( "waiting" ) )); i++ )
        {
            Thread.sleep( 100 );
            HttpResponse<String> result = TestServer.get( "/api/backup/results/" + job );
            status = result.statusCode() == 200 ? (Map<?, ?>)ScheduledBackupTest.json( result.body() ).get( "runningStatus" ) : null;
        }
        // The last status is passed as the message so a timeout shows where the run stood.
        assertEquals( Boolean.TRUE, status.get( "finished" ), String.valueOf( status ) );
        assertTrue( TestServer.get( "/api/backup/definitions/" + id + "/results/" + job ).body().contains( "\"definitionid\":\"" + id + "\"" ) );
        String entry = "{\"id\":\"" + job + "\",\"name\":\"" + name + "\"}";
        assertTrue( TestServer.get( "/api/backup/results" ).body().contains( entry ) );

        // a stored backup without definition id does not disturb the results of a definition
        Path foreign = Path.of( BackupSettings.backupJobForUUID( UUID.fromString( job ) ).getContentInformation().getPath() ).resolveSibling( "Foreign" );
        // The foreign folder is a sibling of the job's folder, so it lies in the same backup
        // location that the results scan reads.
        Files.createDirectories( foreign );
        // The hand-written backup.information has a job id but no definitionid; backslashes in the
        // path are doubled so a Windows path stays valid JSON.
        Files.writeString( foreign.resolve( "backup.information" ), "{\"appNameAndVersion\":\"Application Server 26.10\",\"jobid\":\"" + UUID.randomUUID() + "\",\"name\":\"Foreign\",\"taskKeys\":[],\"runningStatus\":{},\"contentInformation\":{\"path\":\"" + foreign.toString().replace( "\\", "\\\\" ) + "\"}}" );
        try
        {
            // Exact equality with a one-element array shows the entry without definition id is not
            // matched to this definition.
            assertEquals( "[" + entry + "]", TestServer.get( "/api/backup/definitions/" + id + "/results" ).body() );
        }
        finally
        {
            // The file is removed before the folder because Files.delete refuses a non-empty
            // directory.
            Files.delete( foreign.resolve( "backup.information" ) );
            Files.delete( foreign );
        }
        HttpResponse<String> unknown = TestServer.get( "/api/backup/results/" + UUID.randomUUID() );
        assertEquals( 404, unknown.statusCode() );
        // The 404 body for an unknown result is expected to be just a 36-character UUID-shaped
        // string.
        assertTrue( unknown.body().matches( "[0-9a-f-]{36}" ) );
    }

    @Test
    public void download() throws Exception
    {
        ScheduledBackupTest.useOwnLocation();
        String id = ScheduledBackupTest.newDefinition( "Api download " + UUID.randomUUID(), "[\"general.configuration\",\"general.backupsettings\"]" );
        String job = ScheduledBackupTest.post( "/api/backup/definitions/" + id + "/execute", "" ).body().replace( "\"", "" );
        // Polls the raw body for finished:true, at most 100 times at 100 ms.
        for( int i = 0; i < 100 && !TestServer.get( "/api/backup/results/" + job ).body().contains( "\"finished\":true" ); i++ )
        {
            Thread.sleep( 100 );
        }
        // The tasks query limits the zip to that task's folder, with backup.information as the
        // first entry.
        assertEquals( List.of( "backup.information", "general.configuration/System_Default.properties" ), ScheduledBackupTest.zipEntries( "/api/backup/results/" + job + "/download?tasks=general.configuration" ) );
        // Without a tasks filter, through the definition-scoped path, the zip holds every task of
        // the run, entries in the listed order.
        assertEquals( List.of( "backup.information", "general.backupsettings/backupsettings.properties", "general.configuration/System_Default.properties" ), ScheduledBackupTest.zipEntries( "/api/backup/definitions/" + id + "/results/" + job + "/download" ) );
        assertEquals( 404, TestServer.get( "/api/backup/results/" + UUID.randomUUID() + "/download" ).statusCode() );
    }
}
