package com.inet.maintenance.server.backup.restore;

import com.inet.annotations.JsonData;

/**
 * Durable result of one task of a restore plan, including its retry approval.
 */
@JsonData
public class RestoreTaskResult {

    private String taskKey;
    /**
     * New results, and JSON without a status, start as PENDING.
     */
    private RestoreTaskStatus status = RestoreTaskStatus.PENDING;
    private String reason;
    /**
     * The count of attempts so far; nothing here limits it.
     */
    private int attempts;
    private long startedAt;
    private long finishedAt;
    /**
     * The approval fields are independent values. The setters keep no relation between them, so
     * callers must update them together.
     */
    private boolean retryApproved;
    private String approvalReason;
    private long approvedAt;
    private long approvalConsumedAt;

    /**
     * Constructor for JSON deserialization.
     */
    public RestoreTaskResult() {
    }

    /**
     * Creates a pending result without attempts.
     *
     * @param taskKey the key of the restore task
     */
    public RestoreTaskResult(String taskKey) {
        this.taskKey = taskKey;
    }

    /**
     * Creates an independent copy.
     *
     * @param other the result to copy
     */
    public RestoreTaskResult(RestoreTaskResult other) {
        // All fields are primitives, strings or an enum constant, so a field-by-field copy is
        // independent.
        taskKey = other.taskKey;
        status = other.status;
        reason = other.reason;
        attempts = other.attempts;
        startedAt = other.startedAt;
        finishedAt = other.finishedAt;
        retryApproved = other.retryApproved;
        approvalReason = other.approvalReason;
        approvedAt = other.approvedAt;
        approvalConsumedAt = other.approvalConsumedAt;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public RestoreTaskStatus getStatus() {
        return status;
    }

    public void setStatus(RestoreTaskStatus status) {
        this.status = status;
    }

    /** The reason of a failure or skip; null otherwise. */
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getAttempts() {
        return attempts;
    }

    /**
     * The setters check no values; 0 in a time field means unset.
     */
    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    /** Start of the last attempt in epoch milliseconds; 0 if never started. */
    public long getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(long startedAt) {
        this.startedAt = startedAt;
    }

    /** End of the last attempt in epoch milliseconds; 0 if not finished. */
    public long getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(long finishedAt) {
        this.finishedAt = finishedAt;
    }

    /** Whether one retry of the failed task is approved and not yet used. */
    public boolean isRetryApproved() {
        return retryApproved;
    }

    public void setRetryApproved(boolean retryApproved) {
        this.retryApproved = retryApproved;
    }

    public String getApprovalReason() {
        return approvalReason;
    }

    public void setApprovalReason(String approvalReason) {
        this.approvalReason = approvalReason;
    }

    /** Time of the last retry approval in epoch milliseconds; 0 if never approved. */
    public long getApprovedAt() {
        return approvedAt;
    }

    public void setApprovedAt(long approvedAt) {
        this.approvedAt = approvedAt;
    }

    /** Time at which the last approval was used in epoch milliseconds; 0 if not used. */
    public long getApprovalConsumedAt() {
        return approvalConsumedAt;
    }

    public void setApprovalConsumedAt(long approvalConsumedAt) {
        this.approvalConsumedAt = approvalConsumedAt;
    }
}
