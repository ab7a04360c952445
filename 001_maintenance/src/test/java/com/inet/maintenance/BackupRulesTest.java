/*
 * Checks backup rules with backups written straight into the backup folder: how retention chooses
 * which stored backups of a definition to keep, that a backup whose recorded path is stale is
 * listed under its real folder and has its information rewritten, and which task keys
 * validateTaskKey accepts. The store() helper builds backup.information by hand with a chosen
 * creation time and outcome, so the rules can be tested without waiting for real runs.
 */
package com.inet.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.data.backup.BackupJobDefinition;

/**
 * The rules the backup jobs rest on: retention, moved backup folders and task keys.
 */
public class BackupRulesTest
{
    @Test
    public void retentionKeepsNewestAndLatestGoodBackup() throws Exception
    {
        // A fresh location, so only the backups written here and the coming run are seen.
        Path location = BackupJobsTest.location();
        // Retention limit of two versions.
        UUID id = BackupJobsTest.define( "[\"general.configuration\"]", 2 );
        long now = System.currentTimeMillis();
        // two failed backups newer than the coming run, two good older ones, one without definition id and version:
        // the newest (failed) backup and the newest good one (the run) are kept
        store( location.resolve( "failed2" ), id, now + 7200000, true );
        // Creation times are an hour (3600000 ms) apart: the failed ones lie in the future and the
        // good ones in the past, so the run falls between them.
        store( location.resolve( "failed1" ), id, now + 3600000, true );
        store( location.resolve( "good1" ), id, now - 3600000, false );
        store( location.resolve( "good2" ), id, now - 7200000, false );
        // The foreign backup has no definition id, so it belongs to no definition and must survive
        // retention.
        store( location.resolve( "foreign" ), null, now, false );
        // Expecting two backups after the run means three of the four stored for this definition
        // are deleted.
        List<BackupJobDefinition> kept = BackupJobsTest.run( id, 2 );
        List<String> names = kept.stream().map( job -> Path.of( job.getContentInformation().getPath() ).getFileName().toString() ).sorted().collect( Collectors.toList() );
        // Sorted by name, failed2 comes before the run's folder, whose name starts with the
        // definition's p4 name.
        assertEquals( "failed2", names.get( 0 ) );
        assertTrue( names.get( 1 ).startsWith( "p4 " ), names.toString() );
        // On disk only foreign remains besides failed2 and the run; failed1, good1 and good2 are
        // gone.
        assertEquals( List.of( "foreign" ), Arrays.stream( location.toFile().list() ).filter( name -> !name.startsWith( "p4 " ) && !name.equals( "failed2" ) ).collect( Collectors.toList() ) );
    }

    @Test
    public void movedBackupFolderIsFound() throws Exception
    {
        Path folder = BackupJobsTest.location().resolve( "moved" );
        UUID id = UUID.randomUUID();
        store( folder, id, 1, false );
        // Rewrites the recorded path to a folder that does not exist, as if the backup had been
        // moved here.
        Files.writeString( folder.resolve( "backup.information" ), Files.readString( folder.resolve( "backup.information" ) ).replace( folder.toString(), "/elsewhere/moved" ) );
        // Listing resolves the backup to the folder it was read from.
        assertEquals( folder.toString(), BackupJobsTest.jobs( id ).get( 0 ).getContentInformation().getPath() );
        // The listing also writes the real path back into backup.information.
        assertTrue( Files.readString( folder.resolve( "backup.information" ) ).contains( folder.toString() ) );
    }

    @Test
    public void taskKeyIsOneSafeSegment() throws IOException
    {
        BackupSettings.validateTaskKey( "general.configuration" );
        // Refused keys: null, empty, both dot segments, both path separators and an embedded NUL;
        // each must throw IOException.
        for( String key : Arrays.asList( null, "", ".", "..", "a/b", "a\\b", "a\0b" ) )
        {
            assertThrows( IOException.class, () -> BackupSettings.validateTaskKey( key ), key );
        }
    }

    /**
     * Writes a stored backup of the configuration task into a folder; without definition id it has no version either.
     */
    private static void store( Path folder, UUID definitionId, long created, boolean failed ) throws IOException
    {
        // The empty task folder gives the backup a directory for its one task key.
        Files.createDirectories( folder.resolve( "general.configuration" ) );
        // A failed backup has finished false and an error for the configuration task; ended is set
        // one millisecond after started.
        Files.writeString( folder.resolve( "backup.information" ), "{\"jobid\":\"" + UUID.randomUUID() + "\""
            + (definitionId == null ? "" : ",\"appNameAndVersion\":\"Application Server 26.10\",\"definitionid\":\"" + definitionId + "\"") + ",\"name\":\"" + folder.getFileName() + "\",\"created\":" + created
            + ",\"taskKeys\":[\"general.configuration\"],\"runningStatus\":{\"waiting\":false,\"finished\":" + !failed + ",\"taskErrors\":{" + (failed ? "\"general.configuration\":\"broken\"" : "")
            + "}},\"contentInformation\":{\"path\":\"" + folder + "\",\"started\":" + created + ",\"ended\":" + (created + 1) + "}}" );
    }
}
