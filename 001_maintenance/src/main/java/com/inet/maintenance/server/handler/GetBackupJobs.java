/*
 * Lists every backup job known to the runner and to the backup manager, repairs duplicate job IDs,
 * sorts the jobs for display and turns each one into a JSON-friendly definition. The runner's jobs
 * and the stored jobs are merged into one list. A later job that repeats an ID already seen gets a
 * fresh random UUID, which is saved for jobs that are not waiting. Each result also states whether
 * the job came from the same application name and major.minor version as the running server.
 */
package com.inet.maintenance.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.server.backup.BackupManager;
import com.inet.maintenance.server.backup.runner.BackupRunner;
import com.inet.maintenance.server.data.BackupJobDefinition;
import com.inet.maintenance.server.data.GetBackupJobsResponseData;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.UUID;

/**
 * Get backup jobs.
 */
public class GetBackupJobs extends MaintenanceHandler
{

    @Override
    public String getMethodName()
    {
        return "maintenance_backup_getbackupjobs";
    }

    /**
     * Get backup jobs.
     *
     * @param data void object
     * @return available backup jobs as response object
     * @throws ClientMessageException never thrown
     */
    public GetBackupJobsResponseData getBackupJobs( final Void data ) throws ClientMessageException
    {

        final GetBackupJobsResponseData response = new GetBackupJobsResponseData();
        // The stored jobs are added after the runner's jobs, so runner jobs come first in the
        // duplicate check and keep their IDs.
        final ArrayList<BackupJob> jobs = BackupRunner.getInstance().getJobs();
        final BackupManager manager = new BackupManager();
        final ArrayList<BackupJob> oldJobs = manager.listBackupJobs();
        jobs.addAll( oldJobs );

        final HashSet<UUID> ids = new HashSet<>();
        for( final BackupJob job : jobs )
        {
            // The first job with a given ID keeps it; each later duplicate gets a new UUID before
            // its ID is added to the set.
            if( ids.contains( job.getJobId() ) )
            {
                // duplicate job id, assign a new one
                job.setJobId( UUID.randomUUID() );
                // Waiting jobs only get the new ID in memory; other jobs are saved again so the
                // new ID is kept in their stored backup information.
                if( !job.getRunningStatus().isWaiting() )
                {
                    // do not save unstarted jobs
                    manager.saveBackupInformation( job );
                }
            }
            ids.add( job.getJobId() );
        }

        Collections.sort( jobs, new Comparator()
        {
            @Override
            public int compare( Object o1, Object o2 )
            {
                return compareJobs( (BackupJob)o1, (BackupJob)o2 );
            }

            private int compareJobs( BackupJob o1, BackupJob o2 )
            {
                BackupRunningStatus status1 = o1.getRunningStatus();
                BackupRunningStatus status2 = o2.getRunningStatus();

                BackupContentInformation info1 = o1.getContentInformation();
                BackupContentInformation info2 = o2.getContentInformation();

                // For two waiting jobs the newer one comes first: if o1 was created at 200 and o2
                // at 100, diff is 100 - 200 = -100 and the result is -1, so o1 sorts first.
                if( status1.isWaiting() && status2.isWaiting() )
                {
                    long diff = o2.getCreated() - o1.getCreated();
                    if( diff == 0 )
                    {
                        return 0;
                    }
                    return diff < 0 ? -1 : 1;
                }
                else if( status1.isWaiting() && !status2.isWaiting() )
                {
                    // A waiting job sorts ahead of any job that is not waiting; the next branch is
                    // the mirror case.
                    return -1;
                }
                else if( !status1.isWaiting() && status2.isWaiting() )
                {
                    return 1;
                }

                // A running job sorts before one that is not running; two running jobs are ordered
                // like finished ones.
                if( status1.isRunning() && !status2.isRunning() )
                {
                    return -1;
                }
                else if( !status1.isRunning() && status2.isRunning() )
                {
                    return 1;
                }

                // Jobs in the same running state are ordered by end time, latest first: ended 300
                // against 250 gives d = -50 and -1, so the job that ended at 300 leads. Equal end
                // times fall back to the newest creation time.
                long d = info2.getEnded() - info1.getEnded();
                if( d != 0 )
                {
                    return d < 0 ? -1 : 1;
                }
                d = o2.getCreated() - o1.getCreated();
                if( d == 0 )
                {
                    return 0;
                }
                return d < 0 ? -1 : 1;
            }
        } );

        // create a new json friendly structure
        final ArrayList<BackupJobDefinition> jDefs = new ArrayList<>();
        // Built once as the application name, a space and major.minor, for example "Server 5.2". A
        // job's stored string must equal it exactly for versionMatched to be true.
        ApplicationDescription appDescription = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        String currentAppNameAndVersion = appDescription.getApplicationName() + " " + appDescription.getVersion().getMajor() + "."
                + appDescription.getVersion().getMinor();

        for( final BackupJob j : jobs )
        {
            final BackupJobDefinition jd = new BackupJobDefinition();
            jd.setAppNameAndVersion( j.getAppNameAndVersion() );
            jd.setJobid( j.getJobId().toString() );
            // Objects.toString keeps a missing definition ID as null instead of the text "null".
            jd.setDefinitionid( Objects.toString( j.getDefinitionId(), null ) );
            jd.setName( j.getName() );
            jd.setCreated( j.getCreated() );
            // The task keys are copied into a new list for the response.
            jd.setTaskKeys( new ArrayList<>( j.getTaskKeys() ) );
            jd.setRunningStatus( j.getRunningStatus() );
            jd.setContentInformation( j.getContentInformation() );
            jd.setVersionMatched( currentAppNameAndVersion.equals( j.getAppNameAndVersion() ) );
            jDefs.add( jd );
        }
        response.setJobs( jDefs );

        return response;
    }

    @Override
    public Object invoke( final Object data ) throws ClientMessageException
    {
        return getBackupJobs( (Void)data );
    }

}
