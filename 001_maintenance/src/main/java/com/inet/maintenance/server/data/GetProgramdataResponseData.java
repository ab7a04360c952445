package com.inet.maintenance.server.data;

import com.inet.annotations.JsonData;

/**
 * The data of the programdata path and the state of a path change
 * 
 */
@JsonData
public class GetProgramdataResponseData
{

    private String appdatapath;

    private String workingDir;

    private String unconfiguredpath;

    private String changedpath;

    /**
     * Error stays null unless an action failed.
     */
    private String error;

    /**
     * Progress stays 0 until setProgress is called; the constructor sets only the data path.
     */
    private int progress;

    /**
     * Finished stays false until setFinished is called, so a new instance reads as an action still
     * running.
     */
    private boolean finished;

    /**
     * The constructor to create new instances of the data, the rest can only be set via calls to the setters
     * 
     * @param appdatapath the current programm data path
     */
    public GetProgramdataResponseData( String appdatapath )
    {
        super();
        this.appdatapath = appdatapath;
    }

    /**
     * @param workingDir the working directory
     */
    public void setWorkingDir( String workingDir )
    {
        this.workingDir = workingDir;
    }

    /**
     * @param progress the progress of the current action
     */
    public void setProgress( int progress )
    {
        this.progress = progress;
    }

    /**
     * @param unconfiguredpath the path to the previously unconfigured programdata path if any
     */
    public void setUnconfiguredpath( String unconfiguredpath )
    {
        this.unconfiguredpath = unconfiguredpath;
    }

    /**
     * @param error the error that stoped the current action or null when the action never failed
     */
    public void setError( String error )
    {
        this.error = error;
    }

    /**
     * @param changedpath the path to the previously programdata path that will be changed to when the action completes
     *            successfully
     */
    public void setChangedPath( String changedpath )
    {
        this.changedpath = changedpath;
    }

    /**
     * @param finished true when the selected action is finished, false otherwise
     */
    public void setFinished( boolean finished )
    {
        this.finished = finished;
    }

    /**
     * @return the path currently in use
     */
    public String getAppdatapath()
    {
        return appdatapath;
    }

    /**
     * @return the working dir
     */
    public String getWorkingDir()
    {
        return workingDir;
    }

    /**
     * @return the path to the previously unconfigured programdata path if any
     * */
    public String getUnconfiguredpath()
    {
        return unconfiguredpath;
    }

    /**
     * @return the path that will be set when a path get chanaged
     * */
    public String getChangedpath()
    {
        return changedpath;
    }

    /**
     * @return the progress of thre running action
     */
    public int getProgress()
    {
        return progress;
    }

    /**
     * @return the error that stopped the running action or null if theres none
     */
    public String getError()
    {
        return error;
    }

    /**
     * @return true if theres currently no action running, false otherwise
     */
    public boolean isFinished()
    {
        return finished;
    }
}
