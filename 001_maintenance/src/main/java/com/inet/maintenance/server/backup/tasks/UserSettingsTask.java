/*
 * Backs up and restores the user and group data in recovery-enabled persistence as two zip
 * archives, usersandgroups.zip from the "usersandgroups" folder and allusers.zip from "AllUsers".
 * execute zips the folders in that order and maps the first to progress 0–90 and the second to
 * 90–100. On each progress callback it sets one of two detail fields, which updateTaskDetails
 * combines for the UI. restore extracts both archives over the existing data and hard-resets the
 * user and group managers after the first one. It then logs a restore event and flags backups made
 * before 25.4. The task is offered only outside the helpdesk core plugin and when at least one
 * user entry exists.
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
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.UsersAndGroupsEventLog;
import com.inet.usersandgroups.UsersAndGroupsEventLogWrapper;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * A backup task for user settings.
 *
 */
public class UserSettingsTask implements BackupTask {

  /**
   * Latest detail message for the users archive, or null until its first progress callback in the
   * current execute.
   */
  private String                      usersTaskDetail      = null;

  private String                      allUsersTaskDetail   = null;

  /**
   * Receives the DataRestoredFromBackup event at the end of restore; defaults to
   * UsersAndGroupsEventLog.log.
   */
  private UsersAndGroupsEventLogWrapper eventLogger        = UsersAndGroupsEventLog::log;


  @Override
  public String getKey() {
    return "general.usersettings";
  }

  @Override
  public String getTitle() {
    return InetMaintenanceServerPlugin.MSG.getMsg("backup.task.usersettings.title");
  }

  @Override
  public String getDescription() {
    String descriptionKey = "backup.task.usersettings.description";

    Persistence backupPersistence = Persistence.getRecoveryEnabledInstance();
    PersistenceEntry usersEntries = backupPersistence.resolve("usersandgroups");
    // The allusers description is chosen when no usersandgroups entry exists in recovery-enabled
    // persistence.
    if (!usersEntries.exists()) {
      descriptionKey = "backup.task.usersettings.description.allusers";
    }
    return InetMaintenanceServerPlugin.MSG.getMsg(descriptionKey);
  }

  @Override
  public URL getIconURL() {
    return UserSettingsTask.class.getResource("/com/inet/maintenance/resources/images/usersettings_32.png");
  }

  @Override
  public void execute(Path folderPath, BackupRunningStatus runningStatus, BackupContentInformation backupValues,
                      ProgressUpdater progressUpdater) throws Throwable {
    BackupHelper backupHelper = new BackupHelper();
    Persistence backupPersistence = Persistence.getRecoveryEnabledInstance();

    // Both details are cleared so a second execute on the same instance does not report counts
    // from the previous run.
    usersTaskDetail = null;
    allUsersTaskDetail = null;

    // Backup all users
    FileProgress usersProgress = new FileProgress() {
      @Override
      public void progressUpdate(int progress, int fileCount) {
        usersTaskDetail = InetMaintenanceServerPlugin.MSG.getMsg("backup.task.usersettings.taskdetail.users", fileCount);
        updateTaskDetails(backupValues);
        // Scales archive progress into 0–90 with integer division, e.g. 50 gives 45 and 99 gives
        // 89.
        progressUpdater.updateProgress(progress * 9 / 10);
      }
    };
    backupHelper.createZipFromFolderContent(
        backupPersistence.resolve("usersandgroups"),
        folderPath.resolve("usersandgroups.zip"),
        usersProgress);
    // Set explicitly because the last callback may report below 90, or no callback may have
    // happened at all.
    progressUpdater.updateProgress(90);

    // Backup allUsers
    FileProgress allUserProgress = new FileProgress() {
      @Override
      public void progressUpdate(int progress, int fileCount) {
        allUsersTaskDetail = InetMaintenanceServerPlugin.MSG.getMsg("backup.task.usersettings.taskdetail.allusers", fileCount);
        updateTaskDetails(backupValues);
        // Maps archive progress into 90–100, e.g. 55 gives 90 + 5 = 95.
        progressUpdater.updateProgress(90 + progress / 10);
      }
    };
    backupHelper.createZipFromFolderContent(backupPersistence.resolve("AllUsers"), folderPath.resolve("allusers.zip"), allUserProgress);

    progressUpdater.updateProgress(100);
  }

  /**
   * Rebuilds the whole list on every callback, users first, so the entry under this task's key
   * always shows the current message of each archive that has reported.
   */
  private void updateTaskDetails(BackupContentInformation backupValues) {
    ArrayList<String> details = new ArrayList<>();
    if (usersTaskDetail != null) {
      details.add(usersTaskDetail);
    }
    if (allUsersTaskDetail != null) {
      details.add(allUsersTaskDetail);
    }
    backupValues.putTaskDetails(getKey(), details);
  }

  @Override
  public void restore(Path folderPath, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater, @Nonnull Version version) throws Throwable {
    BackupHelper backupHelper = new BackupHelper();
    Persistence backupPersistence = Persistence.getRecoveryEnabledInstance();

    // Restore all users
    backupHelper.extractZipIntoFolder(
        folderPath.resolve("usersandgroups.zip"),
        backupPersistence.resolve("usersandgroups"),
        true, // delete the existing user settings during the restore process
        (progress, fileCount) -> progressUpdater.updateProgress(progress * 9 / 10));
    // Both managers are reset only after the new usersandgroups files are in place and before
    // AllUsers is extracted.
    UserManager.getRecoveryEnabledInstance().hardReset();
    UserGroupManager.getRecoveryEnabledInstance().hardReset();
    progressUpdater.updateProgress(90);

    // Restore allUsers
    backupHelper.extractZipIntoFolder(
        folderPath.resolve("allusers.zip"),
        backupPersistence.resolve("AllUsers"),
        true, // delete the existing user settings during the restore process
        (progress, fileCount) -> progressUpdater.updateProgress(90 + progress / 10));

    progressUpdater.updateProgress(100);
    // Reached only if both extractions finish without throwing; both extra arguments are null.
    eventLogger.log(UsersAndGroupsEventLog.DataRestoredFromBackup, null, null);

    // True only for backups older than 25.4, e.g. a 24.10 backup writes the flag and a 25.4 backup
    // does not. The flag goes into Persistence.getInstance(), not the recovery-enabled instance
    // used above, and only the entry's presence is set here.
    if (new Version("25.4").isHigherThan(version)) {
      // flag that user settings from a backup created before 25.4 were restored
      Persistence.getInstance().resolve("usersandgroups/userbackupfrombefore254restored").setBytes(new byte[]{1,2,3});
    }
  }

  @Override
  public boolean isSupported() {
    Persistence backupPersistence = Persistence.getRecoveryEnabledInstance();
    PersistenceEntry usersEntry = backupPersistence.resolve("usersandgroups/users");
    // Both conditions must hold: the core plugin is not helpdesk and the users entry has at least
    // one child.
    return !ServerPluginManager.getInstance().getCorePluginId().equals("helpdesk")
        && usersEntry.getChildren().size() > 0;
  }

  @Override
  public String getWarningMessage() {
    return InetMaintenanceServerPlugin.MSG.getMsg("backup.task.usersettings.warningMsg");
  }

  @Override
  public boolean isVersionSupportedForRestore(@Nonnull Version version) {
    // Same range rule as the other tasks: from 8.3 up to the running application version,
    // inclusive.
    Version minimumVersion = new Version("8.3");
    return version.isHigherOrEquals(minimumVersion) && ApplicationDescription.get().getVersion().isHigherOrEquals(version);
  }
}
