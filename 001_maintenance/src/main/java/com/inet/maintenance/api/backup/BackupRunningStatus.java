package com.inet.maintenance.api.backup;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * The running status of a backup or restore job: waiting, running, finished, and the errors and progress per task.
 */
@JsonData
public class BackupRunningStatus implements Cloneable {

    /**
     * A new job is queued, so it waits until the runner starts it.
     */
    private boolean waiting = true;

    private boolean running;

    private boolean finished;

    /**
     * Error message per task key; the key null (written as "null" in JSON) holds a job-wide error.
     */
    private HashMap<String, String> taskErrors = new HashMap<>();

    /**
     * Progress in percent per task key.
     */
    private HashMap<String, Integer> taskProgress = new HashMap<>();

    /**
     * Public constructor for JSON deserialization.
     */
    public BackupRunningStatus() {
    }

    /**
     * @return true while the job is queued and not started yet
     */
    public boolean isWaiting() {
        return waiting;
    }

    /**
     * @param waiting true while the job is queued
     */
    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    /**
     * @return true while the job runs
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * @param running true while the job runs
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * @return true if the job ended without errors
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * @param finished true if the job ended without errors
     */
    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * @return the live map of error messages per task key, never null
     */
    public HashMap<String, String> getTaskErrors() {
        if (taskErrors == null) {
            taskErrors = new HashMap<>();
        }
        return taskErrors;
    }

    /**
     * Records an error.
     * @param taskKey the key of the task, or null for an error of the whole job
     * @param message the error message
     */
    public void addTaskError(String taskKey, String message) {
        getTaskErrors().put(taskKey, message);
    }

    /**
     * @return the live map of progress in percent per task key, never null
     */
    public HashMap<String, Integer> getTaskProgress() {
        if (taskProgress == null) {
            taskProgress = new HashMap<>();
        }
        return taskProgress;
    }

    /**
     * @param taskProgress the progress in percent per task key
     */
    public void setTaskProgress(HashMap<String, Integer> taskProgress) {
        this.taskProgress = taskProgress;
    }

    /**
     * Sets the progress of a task.
     * @param taskKey the key of the task
     * @param percent the progress in percent
     */
    public void addTaskProgress(String taskKey, int percent) {
        getTaskProgress().put(taskKey, Integer.valueOf(percent));
    }

    /**
     * @return a deep copy of this status
     */
    @Override
    public BackupRunningStatus clone() {
        try {
            BackupRunningStatus copy = (BackupRunningStatus)super.clone();
            copy.taskErrors = new HashMap<>(getTaskErrors());
            copy.taskProgress = new HashMap<>(getTaskProgress());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
