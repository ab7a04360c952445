package com.inet.maintenance.server.backup.tasks;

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
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * BackupTask to backup maintenance configuration
 */
public class BackupConfigurationTask implements BackupTask, BackupConfigurationKey {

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
        return BackupConfigurationTask.class.getResource("/com/inet/maintenance/resources/images/config_32.png");
    }

    @Override
    public Set<String> getKeysToBackup() {
        // this task has no fixed set of keys
        return null;
    }

    @Override
    public void execute(Path directory, BackupRunningStatus status, BackupContentInformation contentInformation,
            ProgressUpdater progress)
            throws Throwable {
        progress.updateProgress(0);
        HashSet<String> excludedKeys = getExcludedKeys();
        progress.updateProgress(15);
        Configuration config = MaintenanceHelper.getCurrentConfiguration();
        // Exclusions are removed from this properties object before it is stored, and the count in
        // the task details is taken after that removal.
        Properties properties = config.getProperties();
        for (String excludeKey : excludedKeys) {
            properties.remove(excludeKey);
        }
        progress.updateProgress(30);
        String configFileName = new BackupHelper().normalizeName(config.getName(), false);
        try (final FileOutputStream propertyFileOutputStream = new FileOutputStream(
                directory.resolve(ConfigurationManager.getScopeName(config.getScope()) + "_" + configFileName + ".properties").toFile())) {
            properties.store(propertyFileOutputStream, null);
        }
        contentInformation.addTaskDetails(getKey(), InetMaintenanceServerPlugin.MSG.getMsg("backup.task.configuration.taskdetail", properties.size()));
        progress.updateProgress(100);
    }

    private HashSet<String> getExcludedKeys() {
        HashSet<String> excludedKeys = new HashSet<>();

        List<BackupTask> backupTasks = ServerPluginManager.getInstance().get(BackupTask.class);
        if (backupTasks != null) {
            for (BackupTask backupTask : backupTasks) {
                // Every task with configuration keys adds its fixed keys, such as BackupSettingsTask,
                // so they are saved once by their own task.
                if (backupTask instanceof BackupConfigurationKey) {
                    Set<String> keysToBackup = ((BackupConfigurationKey)backupTask).getKeysToBackup();
                    if (keysToBackup != null) {
                        excludedKeys.addAll(keysToBackup);
                    }
                }
            }
        }

        List<ConfigurationBackupVeto> configBackupVetos = ServerPluginManager.getInstance().get(ConfigurationBackupVeto.class);
        if (configBackupVetos != null) {
            for (ConfigurationBackupVeto configurationBackupVeto : configBackupVetos) {
                Set<String> vetoKeys = configurationBackupVeto.getVetoProperties();
                if (vetoKeys != null) {
                    excludedKeys.addAll(vetoKeys);
                }
            }
        }

        return excludedKeys;
    }

    @Override
    public void restore(Path directory, BackupRunningStatus status, ProgressUpdater progress) throws Throwable {
        progress.updateProgress(0);
        File[] propertyFiles = directory.toFile().listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().toLowerCase().endsWith(".properties");
            }
        });
        // Keys owned by other tasks or vetoed are kept as they are, and each restored key is added
        // too, so the cleanup below removes only keys that are in neither set.
        HashSet<String> excludedKeys = getExcludedKeys();
        if (propertyFiles != null && propertyFiles.length > 0) {
            // read properties, only the first properties file is restored
            File file = propertyFiles[0];
            Configuration config = MaintenanceHelper.getCurrentConfiguration();
            Properties properties = new Properties();
            try (final FileInputStream propertyFileInputStream = new FileInputStream(file)) {
                properties.load(propertyFileInputStream);
            }
            // insert all properties in the new configuration
            int restoredCount = 0;
            int size = properties.size();
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                excludedKeys.add((String)entry.getKey());
                config.put((String)entry.getKey(), (String)entry.getValue());
                restoredCount++;
                // the progress bar allows only 90 for this step
                progress.updateProgress((int)Math.ceil(restoredCount / (double)size * 90));
            }
            // remove all keys that were neither excluded nor restored
            for (Object key : config.getProperties().keySet()) {
                if (!excludedKeys.contains((String)key)) {
                    config.put((String)key, null);
                }
            }
        }
        progress.updateProgress(100);
    }
}
