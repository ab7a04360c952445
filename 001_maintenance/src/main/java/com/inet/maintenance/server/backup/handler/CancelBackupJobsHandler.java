package com.inet.maintenance.server.backup.handler;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.backup.runner.BackupRunner;
import com.inet.maintenance.server.data.backup.BackupJobUUIDRequestData;

/**
 * Handler to cancel backup jobs.
 */
public class CancelBackupJobsHandler extends MaintenanceHandler<BackupJobUUIDRequestData, Void>
{

    /**
     * @inheritDoc
     */
    @Override
    public String getMethodName()
    {
        return "maintenance_backup_cancelbackupjobs";
    }

    /**
     * Cancel the backup job with the given uuid, if possible
     *
     * @param backupJobUuid the uuid of the backup job that should be canceled
     * @return Nothing
     * @throws ClientMessageException if the call failed
     */
    public Void cancelJob( BackupJobUUIDRequestData backupJobUuid ) throws ClientMessageException
    {
        // The runner is fetched before the lookup, so a missing job still touches the singleton
        // but never reaches removeJob.
        BackupRunner backupRunner = BackupRunner.getInstance();
        BackupJob job;
        // An unknown uuid is reported as a failed cancel rather than ignored, so the client learns
        // nothing was cancelled.
        if( (job = BackupSettings.backupJobForUUID( backupJobUuid.getId() )) == null )
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "backup.cancel.failed" ) );
        backupRunner.removeJob( job );
        // nothing to return
        return null;
    }

    /**
     * @inheritDoc
     */
    @Override
    public Void invoke( BackupJobUUIDRequestData data ) throws ClientMessageException
    {
        return cancelJob( data );
    }

}
