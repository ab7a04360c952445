package com.inet.maintenance.api.backup;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the backup status of one backup task
 */
@JsonData
public class BackupTaskManifestEntry implements Cloneable {

    /**
     * value for marking properties as unknown in cases where older backups were generated without this information
     */
    public static final String UNKNOWN = "UNKNOWN";

    /**
     * The backup and restore identifier of the backup task
     */
    private String taskKey;
    
    /**
     * The backup title
     */
    private String title;
    
    /**
     * The backup description
     */
    private String description;

    /**
     * The identifier of the backup task's provider, used for tracking the generator of the backup data when dealing
     * with multiple backup task providers
     */
    private String providerId = UNKNOWN;

    /**
     * The completion status of this backup or restore task
     */
    private BackupTaskCompletionStatus completionStatus = BackupTaskCompletionStatus.UNKNOWN;

    /**
     * A list of diagnostic strings describing issues or questions concerning this backup or restore task
     */
    private List<String> diagnostics = new ArrayList<>();

    /**
     * public constructor for jsondata deserialization
     */
    public BackupTaskManifestEntry() {
    }

    /**
     * Constructor that can be used when creating a task from an instance of {@link BackupTask}
     * 
     * @param taskKey the identifier of the backup task
     * @param title the backup title
     * @param description the backup description
     * @param providerId the identifier of the provider, null or empty for unknown
     */
    public BackupTaskManifestEntry(String taskKey, String title, String description, String providerId) {
        this.taskKey = taskKey;
        this.title = title;
        this.description = description;
        // Null and empty both become UNKNOWN, so the constructors and setter never store a null or
        // empty provider ID.
        this.providerId = providerId == null || providerId.isEmpty() ? UNKNOWN : providerId;
    }

    /**
     * Get the identifier of this backup task
     */
    public String getTaskKey() {
        return taskKey;
    }

    /**
     * Set the identifier of this backup task
     */
    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }

    /**
     * Get the backup title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set the backup title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Get the backup description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set the backup description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get the identifier of the provider for this backup task
     */
    public String getProviderId() {
        return providerId;
    }

    /**
     * Set the identifier of the provider for this backup task
     */
    public void setProviderId(String providerId) {
        // Same normalization as the constructor.
        this.providerId = providerId == null || providerId.isEmpty() ? UNKNOWN : providerId;
    }

    /**
     * Get the completion status of this backup or restore task
     */
    public BackupTaskCompletionStatus getCompletionStatus() {
        return completionStatus;
    }

    /**
     * Set the completion status of this backup or restore task
     */
    public void setCompletionStatus(BackupTaskCompletionStatus completionStatus) {
        // A null argument becomes UNKNOWN, so this setter never stores null.
        this.completionStatus = completionStatus == null ? BackupTaskCompletionStatus.UNKNOWN : completionStatus;
    }

    /**
     * Get a list of diagnostic strings describing potential issues with this backup or restore task
     */
    public List<String> getDiagnostics() {
        // Never returns null. The list is the live backing list, so changes made through it are
        // kept.
        if (this.diagnostics == null) {
            this.diagnostics = new ArrayList<>();
        }
        return this.diagnostics;
    }

    /**
     * Sets a list diagnostic strings describing potential issues with this backup or restore task
     */
    public void setDiagnostics(List<String> diagnostics) {
        // Copies the given list, so the caller's list is not shared with this entry. A null
        // argument gives an empty list.
        this.diagnostics = diagnostics == null ? new ArrayList<>() : new ArrayList<>(diagnostics);
    }
    
    /**
     * Add a diagnostic string to the list of diagnostic strings
     */
    public void addDiagnostic(String diagnostic) {
        // Null and empty strings are dropped without notice.
        if (diagnostic != null && !diagnostic.isEmpty()) {
            getDiagnostics().add(diagnostic);
        }
    }

    @Override
    public BackupTaskManifestEntry clone() {
        // Built through the constructor and setters, so the same normalizations apply. Because
        // setDiagnostics copies, the clone's diagnostics list is independent of this one.
        BackupTaskManifestEntry newTask = new BackupTaskManifestEntry(taskKey, title, description, providerId);
        newTask.setCompletionStatus(completionStatus);
        newTask.setDiagnostics(diagnostics);
        return newTask;
    }

}
