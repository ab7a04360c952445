/*
 * Builds the data for the backup dialog in one pass: the configured backup folder, the supported
 * backup tasks sorted by title, a recommended default folder, disk space figures, the latest
 * restore plan and extra notes from plugins. Disk space and restore status are read in separate
 * try blocks. A failure in either is logged and set as the response's error text, while the rest
 * of the response is still filled and returned. The restore plan comes from a source that the
 * package-private constructor lets a caller replace.
 */
package com.inet.maintenance.server.backup.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupAdditionalInformation;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.backup.BackupTaskEntry;
import com.inet.maintenance.server.backup.restore.RestorePlan;
import com.inet.maintenance.server.data.backup.GetBackupSettingsResponseData;
import com.inet.maintenance.server.data.backup.RestoreStatusData;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Optional;

/**
 * Get all server backup settings and all information that is required for the backup dialog.
 */
public class GetBackupSettingsHandler extends MaintenanceHandler<Void, GetBackupSettingsResponseData>
{

    /**
     * Reads the latest restore plan, if one exists.
     */
    @FunctionalInterface
    interface RestorePlanSource
    {
        /**
         * @return the latest restore plan
         * @throws IOException thrown if restore status could not be read
         */
        Optional<RestorePlan> load() throws IOException;
    }

    /**
     * Supplies the restore plan read near the end of invoke; it is set once in the constructor and
     * is never null.
     */
    private final RestorePlanSource restoreStatusSource;

    /**
     * Creates a new handler.
     */
    public GetBackupSettingsHandler()
    {
        // The lambda looks up the plugin's restore coordinator on each call to load, not when the
        // handler is constructed.
        this(() -> InetMaintenanceServerPlugin.getRestoreCoordinator().currentPlan());
    }

    /**
     * Creates a new handler.
     *
     * @param restoreStatusSource source of the current restore plan
     */
    GetBackupSettingsHandler( RestorePlanSource restoreStatusSource )
    {
        // Rejecting null here lets invoke call load without a check.
        if( restoreStatusSource == null )
        {
            throw new IllegalArgumentException( "Restore status source must not be null" );
        }
        this.restoreStatusSource = restoreStatusSource;
    }

    @Override
    public String getMethodName()
    {
        return "maintenance_backup_getsettings";
    }

    @Override
    public GetBackupSettingsResponseData invoke( Void t ) throws ClientMessageException
    {
        BackupSettings backupSettings = new BackupSettings();
        GetBackupSettingsResponseData data = new GetBackupSettingsResponseData();

        Path backupLocation = backupSettings.getBackupFolder();

        ArrayList<BackupTaskEntry> createBackupTasks = new ArrayList<>();
        ServerPluginManager spm = ServerPluginManager.getInstance();
        for( BackupTask task : spm.get( BackupTask.class ) )
        {
            // Only tasks that report themselves supported are offered in the dialog; the others
            // are left out of the list.
            if( task.isSupported() )
            {
                createBackupTasks.add( new BackupTaskEntry( task.getKey(), task.getTitle(), task.getDescription(),
                                                            task.getWarningMessage() ) );
            }
        }
        Collections.sort( createBackupTasks, new Comparator<BackupTaskEntry>()
        {

            @Override
            public int compare( BackupTaskEntry o1, BackupTaskEntry o2 )
            {
                String title1 = o1.getTitle();
                String title2 = o2.getTitle();
                // A null title compares as an empty string, so such entries sort first; case is
                // ignored, so "archive" sorts before "Backup".
                return ( title1 == null ? "" : title1 ).compareToIgnoreCase( ( title2 == null ? "" : title2 ) );
            }
        } );


        // get the default backup location for the recommendation
        Persistence persistence = Persistence.getRecoveryEnabledInstance();
        Path recommendedBackupLocation;
        // With file-based persistence the recommendation is a backup subfolder of the persistence
        // folder; otherwise it is a backup folder resolved against the process working directory.
        if( persistence instanceof FilePersistence )
        {
            FilePersistence fp = (FilePersistence)persistence;
            recommendedBackupLocation = fp.getPersistenceFolder().resolve( "backup" );
        }
        else
        {
            recommendedBackupLocation = new File( "backup" ).getAbsoluteFile().toPath();
        }

        // All three figures stay zero when no backup folder is configured, or when the file store
        // lookup fails before assigning them.
        long freeSpace = 0;
        long backupSpace = 0;
        long spaceTotal = 0;
        try
        {
            // When no folder is configured, the recommended folder is created instead so the
            // default can be chosen as it is, and no space figures are measured.
            if( backupLocation != null )
            {
                FileStore fstore = Files.getFileStore( backupLocation );
                freeSpace = fstore.getUsableSpace();
                spaceTotal = fstore.getTotalSpace();
                backupSpace = backupSettings.getBackupSize();
            }
            else
            {
                // create recommended backup location so it exists if user not want another folder.
                Files.createDirectories( recommendedBackupLocation );
            }
        }
        catch( IOException ex )
        {
            InetMaintenanceServerPlugin.LOGGER.error( ex );
            data.setError( StringFunctions.getUserFriendlyErrorMessage( ex ) );
        }

        // An unconfigured location is sent as an empty string rather than null.
        data.setLocation( backupLocation == null ? "" : backupLocation.toString() );

        data.setDefaultLocation( recommendedBackupLocation.toString() );
        data.setTasks( createBackupTasks );
        data.setFreeSpace( freeSpace );
        data.setBackupSpace( backupSpace );
        // The system share is whatever is neither free nor used by backups. With a 500 GB total,
        // 300 GB free and 20 GB of backups it is 180 GB; with nothing configured it is 0.
        data.setSystemSpace( spaceTotal - backupSpace - freeSpace );
        try
        {
            // An empty plan leaves both restore fields unset. A present plan fills the current
            // status and also the same plan in the older restore job form.
            Optional<RestorePlan> plan = restoreStatusSource.load();
            if( plan.isPresent() )
            {
                data.setRestoreStatus( RestoreStatusData.from( plan.get() ) );
                data.setRestoreJob( RestoreStatusData.asLegacyRestoreJob( plan.get() ) );
            }
        }
        catch( IOException ex )
        {
            InetMaintenanceServerPlugin.LOGGER.error( ex );
            data.setError( StringFunctions.getUserFriendlyErrorMessage( ex ) );
        }

        ArrayList<String> additionalInformation = new ArrayList<>();
        for( BackupAdditionalInformation additionalInfo : spm.get( BackupAdditionalInformation.class ) )
        {
            String info = additionalInfo.getAdditionalInformation();
            // Plugins returning null contribute nothing; each non-null note is kept in the order
            // the plugin manager returns them.
            if( info != null )
            {
                additionalInformation.add( info );
            }
        }
        data.setAdditionalInformation( additionalInformation );

        return data;
    }
}
