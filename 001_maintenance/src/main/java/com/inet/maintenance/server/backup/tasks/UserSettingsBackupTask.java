/*
 * Backs up and restores two persistence folders, "usersandgroups" and "AllUsers", each as its own
 * zip file in the task folder. execute zips the users folder with its progress mapped to 0–90,
 * then the AllUsers folder mapped to 90–100. Each progress callback stores a per-folder detail
 * text in a field and republishes both texts through updateTaskDetails. restore extracts the
 * archives in the same order with the same progress split, hard-resets the user and group managers
 * after the first archive, and logs a restore event at the end. The two message fields are
 * instance state shared by both callbacks and are cleared at the start of each execute.
 */
package com.inet.maintenance.server.backup.tasks;

import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupHelper;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.FileProgress;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.persistence.Persistence;
import com.inet.usersandgroups.UsersAndGroupsEventLog;
import com.inet.usersandgroups.UsersAndGroupsEventLogWrapper;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * Backup task for all user settings.
 */
public class UserSettingsBackupTask implements BackupTask
{
    /**
     * Detail text for the usersandgroups archive, holding the latest file count; null until the
     * first progress callback of the current execute.
     */
    private String userDetailMessage;

    /**
     * Detail text for the AllUsers archive; stays null until the second zip reports progress.
     */
    private String allUsersDetailMessage;

    /**
     * Sink for the restore event, defaulting to a method reference to the static
     * UsersAndGroupsEventLog.log.
     */
    private UsersAndGroupsEventLogWrapper eventLog = UsersAndGroupsEventLog::log;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getKey()
    {
        return "general.usersettings";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg("backup.task.usersettings.title");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        // The wording depends on whether a usersandgroups folder exists in persistence; without
        // it, the all-users description is returned.
        if (Persistence.getRecoveryEnabledInstance().resolve("usersandgroups").exists())
        {
            return InetMaintenanceServerPlugin.MSG.getMsg("backup.task.usersettings.description");
        }
        return InetMaintenanceServerPlugin.MSG.getMsg("backup.task.usersettings.description.allusers");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIconURL()
    {
        // Class.getResource returns null if the icon is not on the classpath.
        return UserSettingsBackupTask.class.getResource("/com/inet/maintenance/resources/images/usersettings_32.png");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( Path taskFolder, BackupRunningStatus runningStatus,
            BackupContentInformation backupContentInformation, ProgressUpdater progressUpdater ) throws Throwable
    {
        BackupHelper backupHelper = new BackupHelper();
        Persistence persistence = Persistence.getRecoveryEnabledInstance();

        // The fields outlive a single call, so both are cleared here; otherwise texts from an
        // earlier run would appear in this run's task details.
        userDetailMessage = null;
        allUsersDetailMessage = null;

        backupHelper.createZipFromFolderContent( persistence.resolve( "usersandgroups" ),
                                                 taskFolder.resolve( "usersandgroups.zip" ), new FileProgress()
                                                 {
                                                     @Override
                                                     public void progressUpdate( int progress, int fileCount )
                                                     {
                                                         userDetailMessage = InetMaintenanceServerPlugin.MSG.getMsg( "backup.task.usersettings.taskdetail.users",
                                                                                         fileCount );
                                                         updateTaskDetails( backupContentInformation );
                                                         // Scales zip progress into the first 90 percent with
                                                         // integer division, for example 50 gives 450/10 = 45
                                                         // and 55 gives 495/10 = 49.
                                                         progressUpdater.updateProgress( (progress * 9) / 10 );
                                                     }
                                                 } );
        // Pins progress at exactly 90 once the first zip is done, whatever the last callback
        // reported.
        progressUpdater.updateProgress( 90 );

        backupHelper.createZipFromFolderContent( persistence.resolve( "AllUsers" ),
                                                 taskFolder.resolve( "allusers.zip" ), new FileProgress()
                                                 {
                                                     @Override
                                                     public void progressUpdate( int progress, int fileCount )
                                                     {
                                                         // userDetailMessage still holds the final users text
                                                         // here, so the published details carry both lines.
                                                         allUsersDetailMessage = InetMaintenanceServerPlugin.MSG.getMsg(
                                                                                            "backup.task.usersettings.taskdetail.allusers",
                                                                                            fileCount );
                                                         updateTaskDetails( backupContentInformation );
                                                         // Maps into 90–100, for example 50 gives 90 + 5 =
                                                         // 95; progress values below 10 add nothing.
                                                         progressUpdater.updateProgress( 90 + progress / 10 );
                                                     }
                                                 } );

        progressUpdater.updateProgress( 100 );
    }

    /**
     * Builds the list from the non-null texts in fixed order (users, then all users) and stores it
     * under this task's key, giving an empty list if neither is set yet.
     */
    private void updateTaskDetails( BackupContentInformation backupContentInformation )
    {
        ArrayList<String> details = new ArrayList<>();
        if (userDetailMessage != null)
        {
            details.add( userDetailMessage );
        }
        if (allUsersDetailMessage != null)
        {
            details.add( allUsersDetailMessage );
        }
        backupContentInformation.putTaskDetails( getKey(), details );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restore( Path taskFolder, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater )
            throws Throwable
    {
        BackupHelper backupHelper = new BackupHelper();
        Persistence persistence = Persistence.getRecoveryEnabledInstance();

        // Uses the same 0–90 progress mapping as execute; the fileCount argument is ignored here.
        backupHelper.extractZipIntoFolder( taskFolder.resolve( "usersandgroups.zip" ),
                                           persistence.resolve( "usersandgroups" ), true,
                                           ( progress, fileCount ) -> progressUpdater.updateProgress( (progress * 9) / 10 ) );

        // reset the managers so that they pick up the restored users and groups
        UserManager.getRecoveryEnabledInstance().hardReset();
        // The reset happens before the AllUsers archive is extracted, so the managers reload only
        // after the usersandgroups data is in place.
        UserGroupManager.getRecoveryEnabledInstance().hardReset();

        progressUpdater.updateProgress( 90 );

        backupHelper.extractZipIntoFolder( taskFolder.resolve( "allusers.zip" ), persistence.resolve( "AllUsers" ),
                                           true, ( progress, fileCount ) -> progressUpdater.updateProgress( 90 + progress / 10 ) );

        progressUpdater.updateProgress( 100 );

        // Reached only when both extractions return normally; a Throwable from either one
        // propagates and no event is logged.
        eventLog.log( UsersAndGroupsEventLog.DataRestoredFromBackup, null, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupported()
    {
        Persistence persistence = Persistence.getRecoveryEnabledInstance();
        // Supported only when the usersandgroups/users folder has at least one child entry.
        return persistence.resolve( "usersandgroups/users" ).getChildren().size() > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getWarningMessage()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "backup.task.usersettings.warningMsg" );
    }

}
