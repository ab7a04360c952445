package com.inet.maintenance.server.backup.restore;

import com.inet.annotations.JsonData;

/**
 * One task in the execution queue of a restore plan: its key, the phase in which it runs and the
 * plugin that provides it.
 */
@JsonData
public class RestoreQueueEntry {

    /**
     * There are no setters; only the constructors and JSON deserialization set the fields.
     */
    private String taskKey;
    private RestorePhase phase;
    private String providerPluginId;

    /**
     * Constructor for JSON deserialization.
     */
    public RestoreQueueEntry() {
    }

    /**
     * Creates a queue entry.
     *
     * @param taskKey the key of the restore task
     * @param phase the phase in which the task runs
     * @param providerPluginId the id of the providing plugin, or "UNKNOWN"
     */
    public RestoreQueueEntry(String taskKey, RestorePhase phase, String providerPluginId) {
        this.taskKey = taskKey;
        this.phase = phase;
        this.providerPluginId = providerPluginId;
    }

    /**
     * Creates an independent copy.
     *
     * @param other the entry to copy
     */
    public RestoreQueueEntry(RestoreQueueEntry other) {
        // The fields are strings and an enum constant, so copying the references already gives an
        // independent entry.
        this(other.taskKey, other.phase, other.providerPluginId);
    }

    public String getTaskKey() {
        return taskKey;
    }

    public RestorePhase getPhase() {
        return phase;
    }

    /** The id of the providing plugin; "UNKNOWN" when the backup did not record it. */
    public String getProviderPluginId() {
        return providerPluginId;
    }
}
