/*
 * Cancels one backup job chosen by the client's job ID. The ID is compared with the string form of
 * each job's UUID, first among the jobs the backup manager lists and then among the jobs the
 * backup runner holds. Whichever list holds the match, the job is removed through the runner. When
 * neither list matches, a client message error is raised.
 */
package com.inet.maintenance.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.server.backup.BackupManager;
import com.inet.maintenance.server.backup.runner.BackupRunner;
import com.inet.maintenance.server.data.CancelBackupJobRequestData;

import java.util.ArrayList;

/**
 * Cancel running or waiting backup job.
 */
public class CancelBackupJob extends MaintenanceHandler
{

    @Override
    public String getMethodName()
    {
        return "maintenance_backup_cancelbackupjobs";
    }

    /**
     * Cancel running or waiting backup job.
     *
     * @param data request data containing job ID
     * @return null if succeeded
     * @throws ClientMessageException if job cancellation failed
     */
    public Void cancelBackupJob( final CancelBackupJobRequestData data ) throws ClientMessageException
    {
        BackupRunner runner = BackupRunner.getInstance();
        final BackupManager manager = new BackupManager();
        // Stored jobs are searched before the runner's own jobs, and the first job whose ID string
        // equals the request ID ends the search.
        ArrayList<BackupJob> jobs = manager.listBackupJobs();
        if( jobs != null )
        {
            for( BackupJob backup : jobs )
            {
                if( backup.getJobId().toString().equals( data.getId() ) )
                {
                    runner.removeJob( backup );
                    return null;
                }
            }
        }
        jobs = runner.getJobs();
        if( jobs != null )
        {
            for( BackupJob backup : jobs )
            {
                if( backup.getJobId().toString().equals( data.getId() ) )
                {
                    runner.removeJob( backup );
                    return null;
                }
            }
        }

        // Reached when the ID matches no job in either list, including a null request ID, since
        // equals never matches null.
        throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.cancel.failed" ) );
    }

    @Override
    public Object invoke( Object data ) throws ClientMessageException
    {
        return cancelBackupJob( (CancelBackupJobRequestData)data );
    }

}
