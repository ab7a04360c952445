// Stand-in for the host server's class com.inet.taskplanner.server.api.job.JobFactory (the real server is not part of this project).
package com.inet.taskplanner.server.api.job;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.error.ValidationException;

/**
 * Creates the jobs of one job type of the task planner. Registered with ServerPluginManager under JobFactory.class
 * and found by its extension name; see JobRunner for how the stand-in runs a job.
 *
 * @param <T> the job type
 */
public abstract class JobFactory<T extends Job>
{
    private final String extensionName;

    /**
     * Create a factory.
     *
     * @param extensionName the unique name of the job type, e.g. "job.backup"
     */
    public JobFactory( String extensionName )
    {
        this.extensionName = extensionName;
    }

    /**
     * @return the unique name of the job type
     */
    public String getExtensionName()
    {
        return extensionName;
    }

    /**
     * @return whether the current user may use this job type
     */
    public boolean isAvailable()
    {
        return true;
    }

    /**
     * @param id the id of the planned task, or null for a new one
     * @return the description and settings fields of the job type
     */
    public abstract JobInfo getInformation( GUID id );

    /**
     * Checks the settings of a job.
     *
     * @param definition the job settings
     * @param id the id of the planned task, or null
     * @throws ValidationException if the settings are not valid
     */
    public abstract void validate( JobDefinition definition, GUID id ) throws ValidationException;

    /**
     * Checks the condition of a job. Nothing to check by default.
     *
     * @param definition the job settings
     * @throws ValidationException if the condition is not valid
     */
    public void validateCondition( JobDefinition definition ) throws ValidationException
    {
        // nothing to check
    }

    /**
     * Creates the job of a validated definition.
     *
     * @param definition the job settings
     * @param id the id of the planned task, or null
     * @return the job
     */
    protected abstract T createInstanceFrom( JobDefinition definition, GUID id );

    /**
     * @param definition the job settings
     * @return the summary of the settings
     */
    public abstract JobSummaryInfo getSummary( JobDefinition definition );
}
