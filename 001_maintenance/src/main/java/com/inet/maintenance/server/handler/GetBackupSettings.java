/*
 * Gathers what the backup settings view needs: the supported backup tasks sorted by title, the
 * configured and default backup locations, disk usage at the backup location, the current restore
 * job and extra notes from plugins. I/O failures while reading disk space or the restore plan do
 * not fail the request. They are logged, their user-friendly text is put in the response's error
 * field, and the other fields are still filled.
 */
package com.inet.maintenance.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupAdditionalInformation;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.server.backup.BackupManager;
import com.inet.maintenance.server.backup.BackupTaskEntry;
import com.inet.maintenance.server.data.GetBackupSettingsResponseData;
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
import java.util.List;

/**
 * Returns backup settings.
 */
public class GetBackupSettings extends MaintenanceHandler
{

    @Override
    public String getMethodName()
    {
        return "maintenance_backup_getsettings";
    }

    /**
     * Returns backup settings.
     *
     * @param data void object
     * @return backup settings
     * @throws ClientMessageException never thrown
     */
    public GetBackupSettingsResponseData getSettings( final Void data ) throws ClientMessageException
    {

        BackupManager manager = new BackupManager();
        GetBackupSettingsResponseData response = new GetBackupSettingsResponseData();
        Path backupPath = manager.getBackupDirectory();
        ArrayList<BackupTaskEntry> tasks = new ArrayList<>();
        long backupSpace = 0;
        long free = 0;
        long total = 0;

        // Collect the currently registered plugins
        ServerPluginManager pm = ServerPluginManager.getInstance();
        List<BackupTask> plugins = pm.get( BackupTask.class );

        if( plugins != null )
        {
            for( BackupTask task : plugins )
            {
                // Tasks that report themselves as unsupported are left out of the list entirely.
                if( task.isSupported() )
                {
                    tasks.add( new BackupTaskEntry( task.getKey(), task.getTitle(), task.getDescription(), task.getWarningMessage() ) );
                }
            }
        }

        // Sort tasks by title
        Collections.sort( tasks, new Comparator()
        {
            @Override
            public int compare( Object o1, Object o2 )
            {
                return compareByTitle( (BackupTaskEntry)o1, (BackupTaskEntry)o2 );
            }

            private int compareByTitle( BackupTaskEntry o1, BackupTaskEntry o2 )
            {
                // Titles are compared ignoring case, so the list does not split into upper-case
                // and lower-case groups.
                return o1.getTitle().compareToIgnoreCase( o2.getTitle() );
            }
        } );

        Persistence p = Persistence.getRecoveryEnabledInstance();
        Path standardPath;
        // The default location is a "backup" folder inside the file persistence folder; for other
        // persistence types it is a "backup" folder resolved against the working directory.
        if( p instanceof FilePersistence )
        {
            standardPath = ((FilePersistence)p).getPersistenceFolder().resolve( "backup" );
        }
        else
        {
            standardPath = new File( "backup" ).getAbsoluteFile().toPath();
        }

        try
        {
            // Without a configured backup directory, no space figures are read and all three stay
            // 0; the default directory is created instead.
            if( backupPath != null )
            {
                FileStore fs = Files.getFileStore( backupPath );
                free = fs.getUsableSpace();
                total = fs.getTotalSpace();
                backupSpace = manager.getTotalSize();
            }
            else
            {
                Files.createDirectories( standardPath );
            }
        }
        catch( IOException ex )
        {
            InetMaintenanceServerPlugin.LOGGER.error( ex );
            response.setError( StringFunctions.getUserFriendlyErrorMessage( ex ) );
        }

        response.setLocation( backupPath == null ? "" : backupPath.toString() );
        response.setDefaultLocation( standardPath.toString() );
        response.setTasks( tasks );
        response.setFreeSpace( free );
        response.setBackupSpace( backupSpace );
        // System space is what remains of the volume after free and backup space: total 500, free
        // 200 and backup 50 give 250. With no backup directory every value is 0, and so is this
        // one.
        response.setSystemSpace( total - backupSpace - free );
        try
        {
            // A current restore plan is turned into the legacy restore job form, and no plan gives
            // null. An error here replaces any error message set by the disk space step.
            response.setRestoreJob( InetMaintenanceServerPlugin.getRestoreCoordinator().currentPlan().map( RestoreStatusData::asLegacyRestoreJob ).orElse( null ) );
        }
        catch( IOException ex )
        {
            InetMaintenanceServerPlugin.LOGGER.error( ex );
            response.setError( StringFunctions.getUserFriendlyErrorMessage( ex ) );
        }
        response.setAdditionalInformation( getAdditionalInformation( pm ) );
        return response;
    }

    /**
     * Collects the non-null texts of the registered BackupAdditionalInformation plugins in the
     * order the plugin manager returns them; with no plugins the list is empty.
     */
    private ArrayList<String> getAdditionalInformation( ServerPluginManager pm )
    {
        ArrayList<String> infos = new ArrayList<>();
        List<BackupAdditionalInformation> plugins = pm.get( BackupAdditionalInformation.class );
        if( plugins != null )
        {
            for( BackupAdditionalInformation info : plugins )
            {
                String current = info.getAdditionalInformation();
                if( current != null )
                {
                    infos.add( current );
                }
            }
        }
        return infos;
    }

    @Override
    public Object invoke( final Object data ) throws ClientMessageException
    {
        return getSettings( (Void)data );
    }

}
