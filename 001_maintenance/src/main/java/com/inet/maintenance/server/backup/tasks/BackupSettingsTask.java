/*
 * Backs up and restores the two configuration values that hold the backup definitions and the
 * backup location, using a backupsettings.properties file in the backup folder. execute reads both
 * values from the current configuration and writes the ones that are set to that file. It also
 * counts the definitions when the stored value is a JSON array, and reports that count as the task
 * detail. restore reads the same file and puts both values back into the current configuration.
 * getKeysToBackup names the same two keys, which ConfigurationTask collects and leaves out of its
 * own backup.
 */
package com.inet.maintenance.server.backup.tasks;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.lib.json.Json;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.maintenance.api.backup.tasks.BackupConfigurationKey;
import com.inet.plugin.ApplicationDescription;
import com.inet.shared.utils.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A backup task for backup definitions.
 *
 */
public class BackupSettingsTask implements BackupTask, BackupConfigurationKey {
  @Override
  public String getKey() {
    return "general.backupsettings";
  }

  @Override
  public String getTitle() {
    return InetMaintenanceServerPlugin.MSG.getMsg("backup.task.backupsettings.title");
  }

  @Override
  public String getDescription() {
    return InetMaintenanceServerPlugin.MSG.getMsg("backup.task.backupsettings.description");
  }

  @Override
  public URL getIconURL() {
    return BackupSettingsTask.class.getResource("/com/inet/maintenance/resources/images/backup_32.png");
  }

  /**
   * A new set is built on each call with exactly the two keys that execute writes; a key written
   * by execute but missing here would also be stored by ConfigurationTask.
   */
  @Override
  public Set<String> getKeysToBackup() {
    Set<String> set = new HashSet<>();
    set.add(ConfigKey.BACKUP_DEFINITIONS.getKey());
    set.add(ConfigKey.BACKUP_LOCATION.getKey());
    return set;
  }

  @Override
  public void execute(Path folderPath, BackupRunningStatus runningStatus, BackupContentInformation backupValues,
                      ProgressUpdater progressUpdater) throws Throwable {
    progressUpdater.updateProgress(0);

    Configuration instance = MaintenanceHelper.getCurrentConfiguration();
    String backupDefinitions = instance.get(ConfigKey.BACKUP_DEFINITIONS.getKey());
    String locationToPlaceBackups = instance.get(ConfigKey.BACKUP_LOCATION.getKey());
    progressUpdater.updateProgress(15);

    Properties properties = new Properties();
    // Properties rejects null values, so a setting that is not configured is left out of the file
    // instead of being stored.
    if (backupDefinitions != null) {
      properties.setProperty(ConfigKey.BACKUP_DEFINITIONS.getKey(), backupDefinitions);
    }
    if (locationToPlaceBackups != null) {
      properties.setProperty(ConfigKey.BACKUP_LOCATION.getKey(), locationToPlaceBackups);
    }
    progressUpdater.updateProgress(30);

    int backupsCount = 0;
    // Only a value starting with "[" is parsed as an array of definitions; null or any other value
    // gives a count of 0. For example, an array holding three definitions reports 3.
    if (backupDefinitions != null && backupDefinitions.startsWith("[")) {
      BackupDefinition[] definitions = new Json().fromJson(backupDefinitions, BackupDefinition[].class);
      backupsCount = definitions.length;
    }
    progressUpdater.updateProgress(70);

    // Write backup settings to properties file
    try (FileOutputStream out = new FileOutputStream(folderPath.resolve("backupsettings.properties").toFile())) {
      // The file is created or overwritten, and store is given a null comment, so only the default
      // header and the escaped pairs are written.
      properties.store(out, null);
    }

    // Add the details string to show in status message for the UI
    backupValues.addTaskDetails(getKey(), InetMaintenanceServerPlugin.MSG.getMsg("backup.task.backupsettings.taskdetail", backupsCount));

    progressUpdater.updateProgress(100);
  }

  @Override
  public void restore(Path folderPath, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater, @Nonnull Version version) throws Throwable {
    progressUpdater.updateProgress(0);

    // Read backup settings from properties file
    File additionalPropertiesFile = folderPath.resolve("backupsettings.properties").toFile();
    Properties additionalProperties = new Properties();
    // A missing backupsettings.properties throws FileNotFoundException here before the
    // configuration is touched.
    try (FileInputStream in = new FileInputStream(additionalPropertiesFile)) {
      additionalProperties.load(in);
    }
    progressUpdater.updateProgress(60);

    Configuration instance = MaintenanceHelper.getCurrentConfiguration();
    String locationToPlaceBackups = additionalProperties.getProperty(ConfigKey.BACKUP_LOCATION.getKey());
    // A key absent from the file yields null, and that null is put as is, the same call
    // ConfigurationTask uses to clear a value.
    instance.put(ConfigKey.BACKUP_LOCATION.getKey(), locationToPlaceBackups);
    progressUpdater.updateProgress(80);

    String backupDefinitions = additionalProperties.getProperty(ConfigKey.BACKUP_DEFINITIONS.getKey());
    instance.put(ConfigKey.BACKUP_DEFINITIONS.getKey(), backupDefinitions);

    progressUpdater.updateProgress(100);
  }

  @Override
  public boolean isVersionSupportedForRestore(@Nonnull Version version) {
    // Restore is accepted only for backups from 8.3 up to the running version, both ends
    // inclusive; a 9.0 backup on a 10.1 server passes, an 11.0 backup does not.
    Version minimumVersion = new Version("8.3");
    return version.isHigherOrEquals(minimumVersion) && ApplicationDescription.get().getVersion().isHigherOrEquals(version);
  }
}
