package com.inet.maintenance.server.backup;

import com.inet.config.ConfigKey;
import com.inet.lib.json.Json;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.BackupTaskCompletionStatus;
import com.inet.maintenance.api.backup.BackupTaskManifest;
import com.inet.maintenance.api.backup.BackupTaskManifestEntry;
import com.inet.maintenance.server.backup.restore.RestorePlanStore;
import com.inet.maintenance.server.backup.runner.BackupRunner;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Access to the backup settings (location and definitions) and to the stored backups. The stored backups are read and
 * written by {@link BackupManager}; this class adds the definitions, the job lookup and the task manifests.
 */
public class BackupSettings
{

    /**
     * Name of the sidecar file in a backup folder that holds the JSON of the {@link BackupTaskManifest}.
     */
    private static final String BACKUP_MANIFEST = "backup.manifest";

    private final BackupManager manager = new BackupManager();

    /**
     * @return the configured backup folder, created if missing; null if none is set or it cannot be used
     */
    public Path getBackupFolder()
    {
        return manager.getBackupDirectory();
    }

    /**
     * @return a new list of the backups stored in the backup folder
     */
    public ArrayList<BackupJob> getStoredJobs()
    {
        return manager.listBackupJobs();
    }

    /**
     * @return the total size of the stored backups in bytes
     */
    public long getBackupSize()
    {
        return manager.getTotalSize();
    }

    /**
     * Deletes the folder of a stored backup; only folders inside the backup folder are deleted.
     *
     * @param job the backup to delete
     * @return true if the folder is gone
     * @throws IOException if the folder cannot be deleted
     */
    public boolean removeBackup( BackupJob job ) throws IOException
    {
        return manager.deleteBackup( job );
    }

    /**
     * Writes the backup.information of the job into its folder, and the backup.manifest sidecar if the job has a
     * manifest. Failures are logged.
     *
     * @param job the backup job
     */
    public void storeBackupInformation( BackupJob job )
    {
        manager.saveBackupInformation( job );
        if( job.getTaskManifest() != null && job.getContentInformation().getPath() != null )
        {
            try
            {
                writeTaskManifest( Path.of( job.getContentInformation().getPath() ), job.getTaskManifest() );
            }
            catch( IOException | RuntimeException e )
            {
                InetMaintenanceServerPlugin.LOGGER.error( e );
            }
        }
    }

    /**
     * Writes the selected tasks of a backup and its backup.information as zip.
     *
     * @param job the backup
     * @param taskKeys the keys of the tasks to include
     * @param out the stream to write the zip to
     * @throws IOException if writing fails
     */
    public void packBackup( BackupJob job, List<String> taskKeys, OutputStream out ) throws IOException
    {
        manager.writeBackupZip( job, taskKeys, out );
    }

    /**
     * Sends the selected tasks of a backup as zip download.
     *
     * @param job the backup
     * @param taskKeys the keys of the tasks to include
     * @param response the response to write to
     * @throws IOException if writing fails
     */
    public void downloadBackup( BackupJob job, List<String> taskKeys, HttpServletResponse response ) throws IOException
    {
        manager.downloadBackup( job, taskKeys, response );
    }

    /**
     * Imports a backup zip as a new stored backup.
     *
     * @param zip the zip data
     * @param fileName the name of the upload; it names the new backup folder
     * @return the stored backup, or null if the zip is not a backup
     * @throws IOException if reading or writing fails
     */
    public BackupJob extractBackup( InputStream zip, String fileName ) throws IOException
    {
        return manager.importBackup( zip, fileName );
    }

    /**
     * Marks stored backups that never ended, for example because the server stopped, as canceled.
     */
    public void initializeStoredBackups()
    {
        manager.cancelRunningBackups();
    }

    /**
     * @return a new, mutable list of the backup definitions of the configuration
     */
    public static List<BackupDefinition> backupDefinitions()
    {
        String value = MaintenanceHelper.getCurrentConfiguration().get( ConfigKey.BACKUP_DEFINITIONS.getKey(),
                                                                        ConfigKey.BACKUP_DEFINITIONS.getDefault() );
        List<BackupDefinition> definitions = new ArrayList<>();
        // Only a JSON array is read; anything else counts as no definitions.
        if( value != null && value.startsWith( "[" ) )
        {
            BackupDefinition[] stored = new Json().fromJson( value, BackupDefinition[].class );
            if( stored != null )
            {
                definitions.addAll( Arrays.asList( stored ) );
            }
        }
        return definitions;
    }

    /**
     * Stores the backup definitions in the configuration.
     *
     * @param definitions the definitions
     */
    public static void saveBackupDefinitions( List<BackupDefinition> definitions )
    {
        MaintenanceHelper.getCurrentConfiguration().put( ConfigKey.BACKUP_DEFINITIONS.getKey(),
                                                         new Json().toJson( definitions.toArray( new BackupDefinition[0] ) ) );
    }

    /**
     * @param id the id of a definition
     * @return the definition with the id, or null if there is none
     */
    public static BackupDefinition backupDefinitionForUUID( UUID id )
    {
        if( id == null )
        {
            return null;
        }
        for( BackupDefinition definition : backupDefinitions() )
        {
            if( id.equals( definition.getId() ) )
            {
                return definition;
            }
        }
        return null;
    }

    /**
     * @param definition a backup definition
     * @return a new list of the task keys to back up: all supported tasks if the definition says so, else its items
     */
    public static List<String> resolveTaskKeys( BackupDefinition definition )
    {
        List<String> keys = new ArrayList<>();
        if( Boolean.TRUE.equals( definition.getAllTasks() ) )
        {
            for( BackupTask task : ServerPluginManager.getInstance().get( BackupTask.class ) )
            {
                if( task.isSupported() && !keys.contains( task.getKey() ) )
                {
                    keys.add( task.getKey() );
                }
            }
        }
        else if( definition.getItems() != null )
        {
            keys.addAll( definition.getItems() );
        }
        return keys;
    }

    /**
     * @return a new list of the queued backups followed by the stored backups
     */
    public static List<BackupJob> backupJobs()
    {
        List<BackupJob> jobs = new ArrayList<>( BackupRunner.getInstance().getJobs() );
        jobs.addAll( new BackupSettings().getStoredJobs() );
        return jobs;
    }

    /**
     * Finds a queued or stored backup. For a queued backup the instance of the runner's queue is returned.
     *
     * @param id the job id
     * @return the backup, or null if there is none
     */
    public static BackupJob backupJobForUUID( UUID id )
    {
        if( id == null )
        {
            return null;
        }
        for( BackupJob job : backupJobs() )
        {
            if( id.equals( job.getJobId() ) )
            {
                return job;
            }
        }
        return null;
    }

    /**
     * Checks that a task key can name a folder inside a backup: one path segment that is not "." or "..".
     *
     * @param taskKey the task key
     * @throws IOException if the key is not safe
     */
    public static void validateTaskKey( String taskKey ) throws IOException
    {
        if( taskKey == null || taskKey.isEmpty() || ".".equals( taskKey ) || "..".equals( taskKey ) || taskKey.indexOf( '/' ) >= 0
            || taskKey.indexOf( '\\' ) >= 0 || taskKey.indexOf( 0 ) >= 0 )
        {
            throw new IOException( "Invalid backup task key: " + taskKey );
        }
    }

    /**
     * Creates a manifest with one entry of status UNKNOWN for each task key of the job.
     *
     * @param job the backup job
     * @param tasks the available tasks; they give title and description
     * @return the new manifest
     */
    public static BackupTaskManifest createTaskManifest( BackupJob job, List<BackupTask> tasks )
    {
        BackupTaskManifest manifest = new BackupTaskManifest();
        if( job.getTaskKeys() != null )
        {
            for( String taskKey : job.getTaskKeys() )
            {
                manifest.addIfAbsent( createManifestEntry( taskKey, tasks ) );
            }
        }
        return manifest;
    }

    /**
     * Gives the job a manifest, or adds the missing task keys to its manifest.
     *
     * @param job the backup job
     * @param tasks the available tasks
     */
    public static void ensureTaskManifest( BackupJob job, List<BackupTask> tasks )
    {
        if( job.getTaskManifest() == null )
        {
            job.setTaskManifest( createTaskManifest( job, tasks ) );
        }
        else if( job.getTaskKeys() != null )
        {
            for( String taskKey : job.getTaskKeys() )
            {
                job.getTaskManifest().addIfAbsent( createManifestEntry( taskKey, tasks ) );
            }
        }
    }

    /**
     * Sets the completion status of a task in the manifest of the job.
     *
     * @param job the backup job
     * @param taskKey the task key
     * @param status the new status
     * @param diagnostic a message to add, or null
     */
    public static void updateTaskManifestStatus( BackupJob job, String taskKey, BackupTaskCompletionStatus status, String diagnostic )
    {
        if( job.getTaskManifest() == null )
        {
            job.setTaskManifest( new BackupTaskManifest() );
        }
        BackupTaskManifestEntry entry = job.getTaskManifest().addIfAbsent( new BackupTaskManifestEntry( taskKey, null, null, null ) );
        entry.setCompletionStatus( status );
        if( diagnostic != null )
        {
            entry.addDiagnostic( diagnostic );
        }
    }

    /**
     * Returns the manifest of a backup folder. A backup without a backup.manifest sidecar gets one derived from the
     * job: a task with an error is FAILED, a task without files INFERRED_SUCCESS, any other task UNKNOWN.
     *
     * @param job the backup job
     * @param backupFolder the folder of the backup
     * @return the manifest
     * @throws IOException if the folder cannot be read or holds an unsafe task key
     */
    public static BackupTaskManifest normalizeTaskManifest( BackupJob job, Path backupFolder ) throws IOException
    {
        BackupTaskManifest manifest = readTaskManifest( backupFolder );
        if( manifest != null )
        {
            return manifest;
        }
        manifest = new BackupTaskManifest();
        List<BackupTask> tasks = ServerPluginManager.getInstance().get( BackupTask.class );
        Map<String, String> errors = job.getRunningStatus() == null ? Collections.emptyMap() : job.getRunningStatus().getTaskErrors();
        BackupArchive archive = BackupArchive.open( backupFolder );
        if( job.getTaskKeys() != null )
        {
            for( String taskKey : job.getTaskKeys() )
            {
                validateTaskKey( taskKey );
                BackupTaskManifestEntry entry = manifest.addIfAbsent( createManifestEntry( taskKey, tasks ) );
                if( errors.containsKey( taskKey ) )
                {
                    entry.setCompletionStatus( BackupTaskCompletionStatus.FAILED );
                    entry.addDiagnostic( errors.get( taskKey ) );
                }
                else if( !archive.containsFiles( taskKey ) )
                {
                    entry.setCompletionStatus( BackupTaskCompletionStatus.INFERRED_SUCCESS );
                }
            }
        }
        return manifest;
    }

    /**
     * Writes the backup information as UTF-8 JSON. The stream is flushed, not closed.
     *
     * @param out the stream
     * @param job the backup job
     * @throws IOException if writing fails
     */
    public static void writeBackupInformation( OutputStream out, BackupJob job ) throws IOException
    {
        BackupManager.writeBackupInformation( out, job );
    }

    /**
     * Writes the backup.manifest sidecar into a folder.
     *
     * @param folder the backup folder
     * @param manifest the manifest
     * @throws IOException if writing fails
     */
    public static void writeTaskManifest( Path folder, BackupTaskManifest manifest ) throws IOException
    {
        RestorePlanStore.writeAtomically( folder.resolve( BACKUP_MANIFEST ), new Json().toJson( manifest ) );
    }

    /**
     * Reads the backup.manifest sidecar of a folder.
     *
     * @param folder the backup folder
     * @return the manifest, or null if the folder has no sidecar
     * @throws IOException if the sidecar cannot be read
     */
    public static BackupTaskManifest readTaskManifest( Path folder ) throws IOException
    {
        Path file = folder.resolve( BACKUP_MANIFEST );
        if( !Files.isRegularFile( file ) )
        {
            return null;
        }
        String text = new String( Files.readAllBytes( file ), StandardCharsets.UTF_8 );
        try
        {
            return new Json().fromJson( text, BackupTaskManifest.class );
        }
        catch( RuntimeException e )
        {
            throw new IOException( "The backup manifest cannot be read: " + file, e );
        }
    }

    /**
     * Creates a manifest entry for a task key with title and description of the matching task, if there is one.
     */
    private static BackupTaskManifestEntry createManifestEntry( String taskKey, List<BackupTask> tasks )
    {
        if( tasks != null )
        {
            for( BackupTask task : tasks )
            {
                if( task != null && task.getKey() != null && task.getKey().equals( taskKey ) )
                {
                    return new BackupTaskManifestEntry( taskKey, task.getTitle(), task.getDescription(), null );
                }
            }
        }
        return new BackupTaskManifestEntry( taskKey, null, null, null );
    }
}
