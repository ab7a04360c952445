package com.inet.maintenance.api.backup;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes the content of a backup: its folder, its timing, its size and the details each task reported.
 */
@JsonData
public class BackupContentInformation implements Cloneable {

    /**
     * Absolute path of the backup folder.
     */
    private String path;

    /**
     * Start time in epoch milliseconds.
     */
    private long started;

    /**
     * End time in epoch milliseconds; 0 while the backup has not ended.
     */
    private long ended;

    /**
     * Duration in milliseconds.
     */
    private long duration;

    /**
     * Size of the backup folder in bytes.
     */
    private long size;

    /**
     * Detail lines per task key.
     */
    private HashMap<String, ArrayList<String>> taskDetails = new HashMap<>();

    /**
     * Public constructor for JSON deserialization.
     */
    public BackupContentInformation() {
    }

    /**
     * @return the absolute path of the backup folder, or null if not created yet
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path the absolute path of the backup folder
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return the start time in epoch milliseconds
     */
    public long getStarted() {
        return started;
    }

    /**
     * @param started the start time in epoch milliseconds
     */
    public void setStarted(long started) {
        this.started = started;
    }

    /**
     * @return the end time in epoch milliseconds, 0 if the backup has not ended
     */
    public long getEnded() {
        return ended;
    }

    /**
     * @param ended the end time in epoch milliseconds
     */
    public void setEnded(long ended) {
        this.ended = ended;
    }

    /**
     * @param duration the duration in milliseconds
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * @return the size of the backup folder in bytes
     */
    public long getSize() {
        return size;
    }

    /**
     * @param size the size of the backup folder in bytes
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * @return the live map of detail lines per task key, never null
     */
    public Map<String, ArrayList<String>> getTaskDetails() {
        if (taskDetails == null) {
            taskDetails = new HashMap<>();
        }
        return taskDetails;
    }

    /**
     * Appends a detail line for a task.
     * @param taskKey the key of the task
     * @param detail the line to append
     */
    public void addTaskDetails(String taskKey, String detail) {
        getTaskDetails().computeIfAbsent(taskKey, key -> new ArrayList<>()).add(detail);
    }

    /**
     * Replaces the detail lines of a task.
     * @param taskKey the key of the task
     * @param details the new lines
     */
    public void putTaskDetails(String taskKey, ArrayList<String> details) {
        getTaskDetails().put(taskKey, details);
    }

    /**
     * @return a deep copy of this information
     */
    @Override
    public BackupContentInformation clone() {
        try {
            BackupContentInformation copy = (BackupContentInformation)super.clone();
            copy.taskDetails = new HashMap<>();
            for (Map.Entry<String, ArrayList<String>> entry : getTaskDetails().entrySet()) {
                copy.taskDetails.put(entry.getKey(), entry.getValue() == null ? null : new ArrayList<>(entry.getValue()));
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
