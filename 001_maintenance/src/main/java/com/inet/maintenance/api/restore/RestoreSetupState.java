package com.inet.maintenance.api.restore;

import com.inet.annotations.JsonData;

/**
 * The progress of the restore process in the plugin that shaped the data directory. The plugin-specific setup
 * does not use a maintenance task, because the maintenance restore has to be able to wait for it: the data
 * directory has to be in its final shape only after the setup, while the plugin needs the setup's empty database
 * running first. The maintenance restore polls this state after the payload and the server plugins are in place.
 *
 */
@JsonData
public final class RestoreSetupState
{

    /**
     * Expected order is IDLE, then RUNNING, then RESTART_REQUIRED or COMPLETED; FAILED ends the
     * restore. The maintenance restore keeps polling only while the status is RUNNING.
     */
    @JsonData
    public enum Status
    {

        /** No run has started yet. */
        IDLE,

        /** The created Simpleboot task is starting the database and the setup web application. */
        RUNNING,

        /** The restored configuration is set up and consistent, but requires another Tomcat restart. */
        RESTART_REQUIRED,

        /** The setup finished successfully. */
        COMPLETED,

        /** The setup failed and needs an admin to resolve it; the restore is aborted. */
        FAILED
    }

    private final Status status;

    private final String diagnostic;

    public RestoreSetupState( Status status, String diagnostic )
    {
        // Status is required because pollers branch on it; the diagnostic may be null.
        if (status == null)
        {
            throw new IllegalArgumentException("status must not be null");
        }
        this.status = status;
        this.diagnostic = diagnostic;
    }

    /**
     * @return the current status, never null
     */
    public Status getStatus()
    {
        return status;
    }

    /**
     * @return a diagnostic message for logs and the Simpleboot history, may be null
     */
    public String getDiagnostic()
    {
        return diagnostic;
    }

    @Override
    public String toString()
    {
        // The diagnostic is placed in quotes so that a null or empty value can be told apart in
        // logs.
        return "RestoreSetupState{" + status + ", diagnostic='" + diagnostic + "'}";
    }
}
