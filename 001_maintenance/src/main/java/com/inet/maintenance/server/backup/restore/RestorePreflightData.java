package com.inet.maintenance.server.backup.restore;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

/**
 * Durable facts recorded before a restore starts: the configuration snapshot, the source and
 * target persistence, the safety backup, the degraded-staging confirmation, warnings and
 * diagnostics.
 */
@JsonData
public class RestorePreflightData {

    private String originalConfigurationPath;
    private String sourcePersistenceDescription;
    private String targetPersistenceDescription;
    private String safetyBackupPath;
    private String safetyBackupDiagnostic;
    /**
     * 0 means that no restore without a staged copy was confirmed.
     */
    private long degradedStagingConfirmedAt;
    private String degradedStagingConfirmationReason;
    private String correlationId;
    /**
     * The lists start empty, but the setters and the copy constructor store null for a null list,
     * so readers must allow null.
     */
    private ArrayList<String> warnings = new ArrayList<>();
    private ArrayList<String> diagnostics = new ArrayList<>();

    /**
     * Creates empty preflight data.
     */
    public RestorePreflightData() {
    }

    /**
     * Creates an independent copy, including the lists.
     *
     * @param other the data to copy
     */
    public RestorePreflightData(RestorePreflightData other) {
        // Strings are immutable, so sharing them is enough. Only the lists are copied, so changing
        // the lists of one copy never changes the other. A null list stays null.
        originalConfigurationPath = other.originalConfigurationPath;
        sourcePersistenceDescription = other.sourcePersistenceDescription;
        targetPersistenceDescription = other.targetPersistenceDescription;
        safetyBackupPath = other.safetyBackupPath;
        safetyBackupDiagnostic = other.safetyBackupDiagnostic;
        degradedStagingConfirmedAt = other.degradedStagingConfirmedAt;
        degradedStagingConfirmationReason = other.degradedStagingConfirmationReason;
        correlationId = other.correlationId;
        warnings = copy(other.warnings);
        diagnostics = copy(other.diagnostics);
    }

    /** Absolute path of the configuration snapshot taken before the restore. */
    public String getOriginalConfigurationPath() {
        return originalConfigurationPath;
    }

    public void setOriginalConfigurationPath(String originalConfigurationPath) {
        this.originalConfigurationPath = originalConfigurationPath;
    }

    public String getSourcePersistenceDescription() {
        return sourcePersistenceDescription;
    }

    public void setSourcePersistenceDescription(String sourcePersistenceDescription) {
        this.sourcePersistenceDescription = sourcePersistenceDescription;
    }

    public String getTargetPersistenceDescription() {
        return targetPersistenceDescription;
    }

    public void setTargetPersistenceDescription(String targetPersistenceDescription) {
        this.targetPersistenceDescription = targetPersistenceDescription;
    }

    /** Absolute path of the selected-area safety backup, or null if none was written. */
    public String getSafetyBackupPath() {
        return safetyBackupPath;
    }

    public void setSafetyBackupPath(String safetyBackupPath) {
        this.safetyBackupPath = safetyBackupPath;
    }

    /** Why the safety backup is incomplete, or null. */
    public String getSafetyBackupDiagnostic() {
        return safetyBackupDiagnostic;
    }

    public void setSafetyBackupDiagnostic(String safetyBackupDiagnostic) {
        this.safetyBackupDiagnostic = safetyBackupDiagnostic;
    }

    /** Time of the confirmation to restore without a staged copy; 0 without degraded staging. */
    public long getDegradedStagingConfirmedAt() {
        return degradedStagingConfirmedAt;
    }

    public void setDegradedStagingConfirmedAt(long degradedStagingConfirmedAt) {
        this.degradedStagingConfirmedAt = degradedStagingConfirmedAt;
    }

    public String getDegradedStagingConfirmationReason() {
        return degradedStagingConfirmationReason;
    }

    public void setDegradedStagingConfirmationReason(String degradedStagingConfirmationReason) {
        this.degradedStagingConfirmationReason = degradedStagingConfirmationReason;
    }

    /** Id that ties log lines and files to this restore; the workspace folder name. */
    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    /**
     * Returns the held list itself; adding to it changes this data.
     */
    public List<String> getWarnings() {
        return warnings;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach this data.
     */
    public void setWarnings(List<String> warnings) {
        this.warnings = copy(warnings);
    }

    public List<String> getDiagnostics() {
        return diagnostics;
    }

    public void setDiagnostics(List<String> diagnostics) {
        this.diagnostics = copy(diagnostics);
    }

    /**
     * Keeps null as null instead of making an empty list.
     */
    private static ArrayList<String> copy(List<String> list) {
        return list == null ? null : new ArrayList<>(list);
    }
}
