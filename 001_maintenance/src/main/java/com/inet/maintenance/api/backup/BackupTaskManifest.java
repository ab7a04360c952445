package com.inet.maintenance.api.backup;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the status information for the tasks of a backup or restoration job
 */
@JsonData
public class BackupTaskManifest implements Cloneable {

    /**
     * Starts empty. Duplicate task keys are allowed in this list.
     */
    private List<BackupTaskManifestEntry> tasks = new ArrayList<>();

    /**
     * public constructor for jsondata deserialization
     */
    public BackupTaskManifest() {
    }

    /**
     * Get the tasks as a list.
     * <p>
     * Because there is no uniqueness constraint on the task keys, it is possible for a manifest to contain several
     * entries for the same task. This getter preserves all of these entries, so they can be recreated from a serialized
     * manifest. Nevertheless, it may be preferable to call {@link #asMap()} to get a view that contains only one entry
     * per task key, or to rely on {@link #getTask} of a single entry to be returned.
     * 
     * @return the full list of task entries regardless of duplicates
     */
    public List<BackupTaskManifestEntry> getTasks() {
        // Never returns null. The returned list is the live backing list, so changes to it change
        // the manifest.
        if (this.tasks == null) {
            this.tasks = new ArrayList<>();
        }
        return this.tasks;
    }

    /**
     * Set a list of tasks for JsonData deserialization
     * 
     * @param tasks the tasks to set
     */
    public void setTasks(List<BackupTaskManifestEntry> tasks) {
        // Copies the given list, so later changes to the caller's list do not affect the manifest.
        // A null argument gives an empty list.
        this.tasks = (tasks == null) ? new ArrayList<>() : new ArrayList<>(tasks);
    }

    /**
     * Get the task if it is already in the list
     * 
     * @param taskKey they key of the task
     * @return the task entry if a task with the given key is in the list, otherwise null
     */
    public BackupTaskManifestEntry getTask(String taskKey) {
        if (taskKey == null) {
            return null;
        }
        // Returns the first entry with the key. Null entries are skipped.
        for (BackupTaskManifestEntry task : getTasks()) {
            if (task != null && taskKey.equals(task.getTaskKey())) {
                return task;
            }
        }
        return null;
    }

    /**
     * Add a BackupTaskManifestEntry if the task key does not exists. If it exist the existing entry is returned.
     * 
     * @param task the entry to add
     * @return the added entry if the task key did not exists or the entry that is already exists if the key is already in the list
     */
    public BackupTaskManifestEntry addIfAbsent(BackupTaskManifestEntry task) {
        // Entries without a key are never added, and null is returned for them.
        if (task == null || task.getTaskKey() == null) {
            return null;
        }

        BackupTaskManifestEntry existing = getTask(task.getTaskKey());
        if (existing != null) {
            return existing;
        } else {
            getTasks().add(task);
            return task;
        }
    }

    /**
     * Get the tasks mapped by their task key; for duplicate keys only the first entry is kept.
     *
     * @return the tasks by task key in list order
     */
    public Map<String, BackupTaskManifestEntry> asMap() {
        // LinkedHashMap keeps list order. For duplicate keys the first entry wins, matching
        // getTask.
        Map<String, BackupTaskManifestEntry> result = new LinkedHashMap<>();
        for (BackupTaskManifestEntry task : getTasks()) {
            if (task != null && task.getTaskKey() != null && !result.containsKey(task.getTaskKey())) {
                result.put(task.getTaskKey(), task);
            }
        }
        return result;
    }

    @Override
    public BackupTaskManifest clone() {
        BackupTaskManifest newManifest = new BackupTaskManifest();
        List<BackupTaskManifestEntry> newTasks = new ArrayList<>();
        // Deep copy: each entry is cloned, and null entries stay null in the same position.
        for (BackupTaskManifestEntry task : this.getTasks()) {
            newTasks.add(task == null ? null : task.clone());
        }
        newManifest.setTasks(newTasks);
        return newManifest;
    }

}
