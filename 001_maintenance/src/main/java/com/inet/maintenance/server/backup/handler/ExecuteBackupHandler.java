package com.inet.maintenance.server.backup.handler;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.backup.runner.BackupRunner;
import com.inet.maintenance.server.data.backup.BackupJobUUIDRequestData;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.util.UUID;

/**
 * Handler to execute the given backup definition once.
 */
public class ExecuteBackupHandler extends MaintenanceHandler<BackupJobUUIDRequestData, Void>
{

    @Override
    public String getMethodName()
    {
        return "maintenance_backup_execute";
    }

    /**
     * Execute the backup definition with the given uuid.
     *
     * @param definitionUUID the uuid of the backup definition
     * @return Nothing
     * @throws ClientMessageException if there is no definition for the given uuid
     */
    public Void execute( BackupJobUUIDRequestData definitionUUID ) throws ClientMessageException
    {
        // An unknown uuid yields null here, which createJob reports as not found.
        BackupDefinition backupDefinition = BackupSettings.backupDefinitionForUUID( definitionUUID.getId() );
        createJob( backupDefinition, false );
        return null;
    }

    /**
     * Create a job for the given backup definition.
     *
     * @param backupDefinition the definition to use for the job
     * @param skip true, if the job should not be added to the runner
     * @return the newly created job
     */
    public static BackupJob createJob( BackupDefinition backupDefinition, boolean skip )
    {
        // Static and shared with other callers, so the null check lives here rather than in
        // execute.
        if( backupDefinition == null )
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.exectue.notfound" ) );

        // prepare job
        BackupJob backupJob = new BackupJob();
        ApplicationDescription application = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        // Stored as name, space, then major.minor; the jobs list later reads the version as the
        // text after the last space.
        backupJob.setAppNameAndVersion(
            application.getApplicationName() + " " + application.getVersion().getMajor() + "." + application.getVersion().getMinor() );
        backupJob.setCreated( System.currentTimeMillis() );
        // A fresh random id per run keeps jobs from the same definition apart.
        backupJob.setJobId( UUID.randomUUID() );
        backupJob.setContentInformation( new BackupContentInformation() );
        backupJob.setDefinitionId( backupDefinition.getId() );
        backupJob.setName( backupDefinition.getName() );
        backupJob.setRunningStatus( new BackupRunningStatus() );
        // The task keys are fixed when the job is created, so later edits to the definition do not
        // change this job.
        backupJob.setTaskKeys( BackupSettings.resolveTaskKeys( backupDefinition ) );

        // With skip set the job is only built and returned, and running it is left to the caller.
        if( !skip )
        {
            // add backup job to backup runner
            BackupRunner.getInstance().addJob( backupJob );
        }

        return backupJob;
    }

    /**
     * @inheritDoc
     */
    @Override
    public Void invoke( BackupJobUUIDRequestData data ) throws ClientMessageException
    {
        return execute( data );
    }
}
