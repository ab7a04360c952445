// Stand-in for the host server's class com.inet.taskplanner.server.api.job.Job (the real server is not part of this project).
package com.inet.taskplanner.server.api.job;

/**
 * A job made by a JobFactory. The task planner calls {@link #run()} on its thread, then
 * {@link #evaluateCondition(ConditionDefinition)}; a stop request calls {@link #stopRequested()}.
 */
public abstract class Job
{
    private final ConditionDefinition condition;

    private volatile int              progress;

    private volatile boolean          stopRequested;

    /**
     * Create a job.
     *
     * @param condition the condition of the job, or null
     */
    public Job( ConditionDefinition condition )
    {
        this.condition = condition;
    }

    /**
     * @param progress the progress in percent
     */
    protected void setProgress( int progress )
    {
        this.progress = progress;
    }

    /**
     * @return the progress in percent
     */
    public int getProgress()
    {
        return progress;
    }

    /**
     * Runs the job.
     *
     * @return the results
     */
    protected abstract JobResultContainer run();

    /**
     * Decides after the run whether the condition of the job is met.
     *
     * @param condition the condition
     * @return true if the condition is met
     */
    protected abstract boolean evaluateCondition( ConditionDefinition condition );

    /**
     * Called when a stop of the running job is requested. Nothing to do by default.
     */
    public void stopRequested()
    {
        // nothing to do
    }

    /**
     * Requests a stop: marks the job and calls {@link #stopRequested()}.
     */
    public void requestStop()
    {
        stopRequested = true;
        stopRequested();
    }

    /**
     * @return whether a stop was requested
     */
    public boolean isStopRequested()
    {
        return stopRequested;
    }
}
