/*
 * Deletes the stored backup whose job id matches the request, using one fresh BackupSettings
 * instance for both lookup and removal. deleteJob scans the stored jobs, asks removeBackup to
 * delete the first match and then stops. A false result or an IOException becomes a
 * ClientMessageException, while no match or no stored jobs returns normally.
 */
package com.inet.maintenance.server.backup.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.data.backup.BackupJobUUIDRequestData;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Handler to delete stored backup jobs.
 */
public class DeleteBackupJobsHandler extends MaintenanceHandler<BackupJobUUIDRequestData, Void>
{

    /**
     * @inheritDoc
     */
    @Override
    public String getMethodName()
    {
        return "maintenance_backup_deletebackupjobs";
    }

    /**
     * Delete the stored backup job with the given uuid, if possible
     *
     * @param backupJobUuid the uuid of the backup job that should be deleted
     * @return Nothing
     * @throws ClientMessageException if the call failed
     */
    public Void deleteJob( BackupJobUUIDRequestData backupJobUuid ) throws ClientMessageException
    {
        BackupSettings backupSettings = new BackupSettings();
        ArrayList<BackupJob> storedJobs;
        // A null list means nothing is stored, and the call returns without an error.
        if( (storedJobs = backupSettings.getStoredJobs()) != null )
        {
            for( BackupJob storedJob : storedJobs )
            {
                // A request without an id matches no job under equals, so nothing is deleted and
                // no error is raised.
                if( storedJob.getJobId().equals( backupJobUuid.getId() ) )
                {
                    try
                    {
                        if( !backupSettings.removeBackup( storedJob ) )
                            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.delete.failed" ) );
                    }
                    catch( IOException e )
                    {
                        // The IOException is logged before being turned into a client message that
                        // carries a user-friendly form of its cause.
                        InetMaintenanceServerPlugin.LOGGER.warn( e );
                        throw new ClientMessageException(
                            InetMaintenanceServerPlugin.MSG.getMsg( "backup.delete.failedDetails", StringFunctions.getUserFriendlyErrorMessage( e ) ) );
                    }
                    // Only the first stored job with this id is removed; the scan ends here.
                    break;
                }
            }
        }
        // Reached after a successful removal and also when no stored job matched, so the client
        // cannot tell these cases apart.
        return null;
    }

    /**
     * @inheritDoc
     */
    @Override
    public Void invoke( BackupJobUUIDRequestData data ) throws ClientMessageException
    {
        return deleteJob( data );
    }

}
