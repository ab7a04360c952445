package com.inet.maintenance.server.backup.tasks;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupHelper;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.ConfigurationBackupVeto;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.maintenance.api.backup.tasks.BackupConfigurationKey;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.Version;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A backup task for configuration values (category general).
 *
 */
public class ConfigurationTask implements BackupTask, BackupConfigurationKey {
  @Override
  public String getKey() {
    return "general.configuration";
  }

  @Override
  public String getTitle() {
    return InetMaintenanceServerPlugin.MSG.getMsg("backup.task.configuration.title");
  }

  @Override
  public String getDescription() {
    return InetMaintenanceServerPlugin.MSG.getMsg("backup.task.configuration.description");
  }

  @Override
  public URL getIconURL() {
    return ConfigurationTask.class.getResource("/com/inet/maintenance/resources/images/config_32.png");
  }

  @Override
  public Set<String> getKeysToBackup() {
    return null;  // all, excluding the keys returned by the other backup tasks
  }

  @Override
  public void execute(Path folderPath, BackupRunningStatus runningStatus, BackupContentInformation backupValues,
                      ProgressUpdater progressUpdater) throws Throwable {
    progressUpdater.updateProgress(0);

    // need to exclude settings from other backup tasks, and also any vetoed
    HashSet<String> excludedKeys = getExcludedKeys();
    progressUpdater.updateProgress(15);

    // Write configuration
    Configuration instance = MaintenanceHelper.getCurrentConfiguration();
    Properties properties = instance.getProperties();
    // Removal happens on the Properties object returned by the configuration, so the file and the
    // reported count both exclude these keys.
    for (String excludedKey : excludedKeys) {
      properties.remove(excludedKey);
    }
    progressUpdater.updateProgress(30);

    // Normalize config name so it can be used in filenames
    String normalizedConfigName = new BackupHelper().normalizeName(instance.getName(), false);

    // Store configuration
    try (FileOutputStream out = new FileOutputStream(folderPath.resolve(ConfigurationManager.getScopeName(instance.getScope()) + '_' + normalizedConfigName + ".properties").toFile())) {
      properties.store(out, null);
    }

    // Add the details string to show in status message for the UI
    backupValues.addTaskDetails(getKey(), InetMaintenanceServerPlugin.MSG.getMsg("backup.task.configuration.taskdetail", properties.size()));

    progressUpdater.updateProgress(100);
  }

  /**
   * Tasks returning null from getKeysToBackup, like this one, add nothing, so this task never
   * excludes its own keys.
   */
  private HashSet<String> getExcludedKeys() {
    // Collect all configuration keys to be excluded
    HashSet<String> excludedKeys = new HashSet<>();
    // from tasks (multiple)
    ServerPluginManager pluginManager = ServerPluginManager.getInstance();
    for (BackupTask task : pluginManager.get(BackupTask.class)) {
      if (task instanceof BackupConfigurationKey) {
        Set<String> keysToBackup = ((BackupConfigurationKey) task).getKeysToBackup();
        if (keysToBackup != null) {
          excludedKeys.addAll(keysToBackup);
        }
      }
    }
    // from vetoes (multiple)
    for (ConfigurationBackupVeto backupVeto : pluginManager.get(ConfigurationBackupVeto.class)) {
      Set<String> propertiesToExclude = backupVeto.getVetoProperties();
      if (propertiesToExclude != null) {
        excludedKeys.addAll(propertiesToExclude);
      }
    }
    return excludedKeys;
  }

  @Override
  public void restore(Path folderPath, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater, @Nonnull Version version) throws Throwable {
    restoreFromFolder(folderPath, runningStatus, progressUpdater, version, false);
  }

  /**
   * Restore the configuration and return the stored plugin state instead of overwriting it.
   *
   * @param folderPath the location with the configuration files
   * @param runningStatus the status of the restore process
   * @param progressUpdater the updater for the status information
   * @param version the version of the product which created the backup
   * @return the stored plugin state of the configuration
   * @throws Throwable if something went wrong.
   */
  @Nullable
  public String restoreWithPluginState(Path folderPath, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater, @Nonnull Version version) throws Throwable {
    return restoreFromFolder(folderPath, runningStatus, progressUpdater, version, true);
  }

  private String restoreFromFolder(Path folderPath, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater, @Nonnull Version version, boolean storePluginsActivated) throws Throwable {
    progressUpdater.updateProgress(0);

    // Any .properties file in the folder matches, case-insensitively; only the first one returned
    // is restored, and listFiles gives no ordering guarantee.
    File[] propertiesFiles = folderPath.toFile().listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        return pathname.isFile() && pathname.getName().toLowerCase().endsWith(".properties");
      }
    });

    HashSet<String> excludedKeys = getExcludedKeys();

    String pluginsActivated = null;
    if (storePluginsActivated) {
      // With the plugin state kept, the current activation value is also protected from the
      // clearing pass below.
      excludedKeys.add(ConfigKey.PLUGINS_ACTIVATED.getKey());
      // don't overwrite the activation state of the current configuration
    }

    // With no properties file, nothing is restored or cleared and null is returned.
    if (propertiesFiles != null && propertiesFiles.length > 0) {
      File propertiesFile = propertiesFiles[0];

      // Restore configuration
      Configuration instance = MaintenanceHelper.getCurrentConfiguration();

      Properties properties = new Properties();
      try (FileInputStream in = new FileInputStream(propertiesFile)) {
        properties.load(in);
      }

      int progressStep = 0;
      int progressMax = properties.size();
      for (Map.Entry<Object, Object> entry : properties.entrySet()) {
        String key = (String) entry.getKey();
        String value = (String) entry.getValue();

        // Each restored key is marked so the clearing pass below leaves it alone.
        excludedKeys.add(key);
        if (storePluginsActivated && ConfigKey.PLUGINS_ACTIVATED.getKey().equals(key)) {
          pluginsActivated = value;
        } else {
          instance.put(key, value);
        }

        progressStep++;
        // Progress over the entries runs up to 90; for example 3 of 10 entries gives ceil(27.0) =
        // 27.
        progressUpdater.updateProgress((int) Math.ceil(progressStep / (double) progressMax * 90));
      }

      // Clear values that weren't backed up
      for (Object configKeyObj : instance.getProperties().keySet()) {
        String configKey = (String) configKeyObj;
        if (!excludedKeys.contains(configKey)) {
          instance.put(configKey, null);
        }
      }
    }
    progressUpdater.updateProgress(100);
    return pluginsActivated;
  }

  @Override
  public boolean isVersionSupportedForRestore(@Nonnull Version version) {
    Version minimumVersion = new Version("8.3");
    return version.isHigherOrEquals(minimumVersion) && ApplicationDescription.get().getVersion().isHigherOrEquals(version);
  }
}
