package com.inet.maintenance.server.backup.handler;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.backup.runner.BackupRunner;
import com.inet.maintenance.server.data.backup.BackupJobDefinition;
import com.inet.maintenance.server.data.backup.GetBackupJobsResponseData;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Handler to get backup jobs.
 */
public class GetBackupJobsHandler extends MaintenanceHandler<Void, GetBackupJobsResponseData>
{

    /**
     * @inheritDoc
     */
    @Override
    public String getMethodName()
    {
        return "maintenance_backup_getbackupjobs";
    }

    /**
     * Get the list of backup jobs.
     *
     * @param data Nothing
     * @return the list of backup jobs
     * @throws ClientMessageException if the list of jobs could not be returned
     */
    public GetBackupJobsResponseData getJobs( Void data ) throws ClientMessageException
    {
        GetBackupJobsResponseData response = new GetBackupJobsResponseData();
        // Running and waiting jobs come first, followed by the jobs stored on disk.
        ArrayList<BackupJob> backupJobs = BackupRunner.getInstance().getJobs();
        BackupSettings backupSettings = new BackupSettings();
        backupJobs.addAll( backupSettings.getStoredJobs() );

        // Make sure UUIDs are unique
        HashSet<UUID> uuidSet = new HashSet<>();
        for( BackupJob backupJob : backupJobs )
        {
            // Duplicates get a new random id; the first occurrence keeps the original id.
            if( uuidSet.contains( backupJob.getJobId() ) )
            {
                // set a new id and store, if necessary
                backupJob.setJobId( UUID.randomUUID() );
                // Waiting jobs are not stored yet, so only jobs that already have stored
                // information are written back with the new id.
                if( !backupJob.getRunningStatus().isWaiting() )
                    backupSettings.storeBackupInformation( backupJob );
            }
            uuidSet.add( backupJob.getJobId() );
        }

        // sort list correctly
        Collections.sort( backupJobs, new Comparator<BackupJob>()
        {
            @Override
            public int compare( BackupJob o1, BackupJob o2 )
            {
                BackupRunningStatus status1 = o1.getRunningStatus();
                BackupRunningStatus status2 = o2.getRunningStatus();
                BackupContentInformation content1 = o1.getContentInformation();
                BackupContentInformation content2 = o2.getContentInformation();

                // compare created, if both are waiting
                if( status1.isWaiting() && status2.isWaiting() )
                {
                    // Newer created times sort first among waiting jobs; the sign is tested
                    // instead of casting the long difference to int, which could overflow.
                    long diff = o2.getCreated() - o1.getCreated();
                    return diff == 0 ? 0 : diff < 0 ? -1 : 1;
                }

                // always sort waiting to the beginning
                if( status1.isWaiting() && !status2.isWaiting() )
                    return -1;
                if( !status1.isWaiting() && status2.isWaiting() )
                    return 1;

                // always sort running ones to the beginning
                if( status1.isRunning() && !status2.isRunning() )
                    return -1;
                if( !status1.isRunning() && status2.isRunning() )
                    return 1;

                // if nothing is waiting compare ended times
                long diff = content2.getEnded() - content1.getEnded();
                if( diff != 0 )
                    return diff < 0 ? -1 : 1;

                // if nothing ended or everything ended sorts at the same time compare created times
                diff = o2.getCreated() - o1.getCreated();
                return diff == 0 ? 0 : diff < 0 ? -1 : 1;
            }
        } );

        // define client object
        ArrayList<BackupJobDefinition> jobs = new ArrayList<>();
        for( BackupJob backupJob : backupJobs )
        {
            BackupJobDefinition definition = new BackupJobDefinition();
            // do not print out null values
            String appNameAndVersion = backupJob.getAppNameAndVersion();
            // An empty string keeps the substring below from failing and keeps null out of the
            // client data.
            if( appNameAndVersion == null )
                appNameAndVersion = "";
            definition.setAppNameAndVersion( appNameAndVersion );
            definition.setJobId( backupJob.getJobId() );
            definition.setDefinitionId( backupJob.getDefinitionId() );
            definition.setName( backupJob.getName() );
            definition.setCreated( backupJob.getCreated() );
            definition.setTaskKeys( backupJob.getTaskKeys() );
            definition.setRunningStatus( backupJob.getRunningStatus() );
            definition.setContentInformation( backupJob.getContentInformation() );
            definition.setTaskManifest( backupJob.getTaskManifest() );

            // check whether the registered tasks support restoring this backup
            List<BackupTask> allTasks = ServerPluginManager.getInstance().get( BackupTask.class );
            // the version is the last space separated part of the application name and version
            Version version = new Version( appNameAndVersion.substring( appNameAndVersion.lastIndexOf( ' ' ) + 1 ) );
            // Flags backups that a registered task cannot restore, for example those from an
            // unsupported version.
            definition.setVersionMatched( areTasksCompatible( backupJob.getTaskKeys(), allTasks, version ) );

            jobs.add( definition );
        }
        response.setJobs( jobs );
        return response;
    }

    /**
     * Tests if all given tasks whose keys are contained in the task keys support a restore from the given version.
     *
     * @param taskKeys the task keys of the backup
     * @param allTasks the tasks
     * @param backupVersion the version that was backuped
     * @return true, if all matching tasks support a restore from the given version or if keys or tasks are null
     */
    static boolean areTasksCompatible( List<String> taskKeys, List<BackupTask> allTasks, Version backupVersion )
    {

        // Missing information counts as compatible, so such backups are never flagged.
        if( taskKeys == null || allTasks == null )
            return true;

        for( BackupTask t : allTasks )
        {
            if( t != null )
            {
                // Tasks that are not part of this backup do not affect the result, and one
                // incompatible task fails the whole job.
                if( taskKeys.contains( t.getKey() ) )
                {
                    // only if key is registered the compatibility is required
                    if( !t.isVersionSupportedForRestore( backupVersion ) )
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public GetBackupJobsResponseData invoke( Void data ) throws ClientMessageException
    {
        return getJobs( data );
    }

}
