package com.inet.maintenance.api.backup;

import com.inet.annotations.InternalApi;
import com.inet.shared.utils.Version;

import java.net.URL;
import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 *
 * Base interface for all providers of backup tasks
 *
 */
@InternalApi
public interface BackupTask {

    /**
     * A Unique key to identify this backup task.
     * 
     * @return the key
     */
    String getKey();

    /**
     * A title identify this backup tasks.
     * 
     * @return the title
     */
    String getTitle();

    /**
     * A description identify this backup tasks.
     * 
     * @return the description
     */
    String getDescription();

    /**
     * Get the url to an icon. If relative URLs will be used the icon must be in the resource system of this OSGI
     * component.
     * 
     * @return absolute or relative URL (in resources of this component)
     */
    URL getIconURL();

    /**
     * Create the backup inside the folder.
     * 
     * @param configDir          The working location where this task can create files.
     * @param runningStatus      Additional and helpful information about the running backup process.
     * @param contentInformation A path mapping for the data which can be filled be each task for reference.
     * @param progressUpdater    A mechanism to update the progress of this running backup task.
     * @throws Throwable to notify the error logic
     */
    void execute(Path configDir, BackupRunningStatus runningStatus, BackupContentInformation contentInformation,
            ProgressUpdater progressUpdater) throws Throwable;

    /**
     * Restore the backup inside the folder.
     * 
     * @param configDir          The working location where this task can find its files.
     * @param runningStatus      Additional and helpful information about the running backup process.
     * @param progressUpdater    A mechanism to update the progress of this running backup task.
     * @param backupVersion      the version of the server that created the backup
     * @throws Throwable to notify the error logic
     */
    void restore(Path configDir, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater, @Nonnull Version backupVersion) throws Throwable;

    /**
     * @param backupVersion the version of the server that created the backup
     * 
     * @return true, when the backup contains compatible data and can be restored
     */
    boolean isVersionSupportedForRestore(@Nonnull Version backupVersion);

    /**
     * @return true if this backup is supported in the current product version (community vs. professional). Default is
     *         true
     */
    default boolean isSupported() {
        // Override only for tasks limited to one product edition. The default treats every task as
        // supported. This is independent of isVersionSupportedForRestore, which checks the version
        // of the backup separately.
        return true;
    }

    /**
     * @return A warning message in readable form if this task should get a warning
     */
    default String getWarningMessage() {
        // The default returns null, meaning the task shows no warning. Overrides should return
        // readable text, since it is meant for display to the user.
        return null;
    }

}
