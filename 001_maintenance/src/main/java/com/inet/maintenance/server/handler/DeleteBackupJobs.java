/*
 * Deletes the stored backup job whose UUID string equals the requested ID, looking only among the
 * jobs the backup manager lists. A delete that reports failure, or that throws an I/O error,
 * becomes a client message error. In the I/O case the error is logged and its user-friendly text
 * is included. An ID that matches nothing returns normally without an error.
 */
package com.inet.maintenance.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.server.backup.BackupManager;
import com.inet.maintenance.server.data.DeleteBackupJobRequestData;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Deletes backup jobs.
 */
public class DeleteBackupJobs extends MaintenanceHandler
{

    @Override
    public String getMethodName()
    {
        return "maintenance_backup_deletebackupjobs";
    }

    /**
     * Deletes backup jobs.
     *
     * @param data request data containing job ID
     * @return null if succeeded
     * @throws ClientMessageException if deletion of backup job failed
     */
    public Void deleteBackupJobs( final DeleteBackupJobRequestData data ) throws ClientMessageException
    {
        final BackupManager manager = new BackupManager();
        final ArrayList<BackupJob> backups = manager.listBackupJobs();
        if( backups != null )
        {
            for( final BackupJob backup : backups )
            {
                if( backup.getJobId().toString().equals( data.getId() ) )
                {
                    try
                    {
                        // Only the first matching job is handled, because the block either returns
                        // or throws, so later jobs with the same ID are not looked at.
                        final boolean deleted = manager.deleteBackup( backup );
                        if( !deleted )
                        {
                            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.delete.failed" ) );
                        }
                        return null;
                    }
                    catch( final IOException ex )
                    {
                        // The full exception goes to the log, while the client only sees the
                        // user-friendly message.
                        InetMaintenanceServerPlugin.LOGGER.warn( ex );
                        throw new ClientMessageException(
                                InetMaintenanceServerPlugin.MSG.getMsg( "backup.delete.failedDetails", StringFunctions.getUserFriendlyErrorMessage( ex ) ) );
                    }
                }
            }
        }
        // Unlike cancelling a job, an unknown ID is not reported as an error here.
        return null;
    }

    @Override
    public Object invoke( final Object data ) throws ClientMessageException
    {
        return deleteBackupJobs( (DeleteBackupJobRequestData)data );
    }

}
