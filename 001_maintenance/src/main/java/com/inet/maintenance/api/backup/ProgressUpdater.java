package com.inet.maintenance.api.backup;

import com.inet.annotations.InternalApi;

/**
 * This class is used for updating the status of a running backup or restore process.
 *
 */
@InternalApi
public class ProgressUpdater {

    private Runnable progressRunnable;
    private BackupRunningStatus runningStatus;
    private String key;

    public ProgressUpdater(String key, BackupRunningStatus runningStatus, Runnable progressRunnable) {
        this.key = key;
        this.runningStatus = runningStatus;
        this.progressRunnable = progressRunnable;
    }

    /**
     * Add a task progress to the task manager
     * 
     * @param percentProgress the percent progress
     */
    public void updateProgress(int percentProgress) {
        // The new value is stored before the callback runs, so the callback sees this task's
        // updated progress under its key.
        runningStatus.addTaskProgress(key, percentProgress);
        progressRunnable.run();
    }
}
