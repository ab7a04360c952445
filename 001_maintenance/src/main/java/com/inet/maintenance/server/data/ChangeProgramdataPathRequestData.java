package com.inet.maintenance.server.data;

import com.inet.annotations.JsonData;
import com.inet.maintenance.server.handler.ChangeProgramdataPathHandler;

/**
 * The request data of {@link ChangeProgramdataPathHandler}
 * 
 */
@JsonData
public class ChangeProgramdataPathRequestData
{
    /**
     * The default constructor, it should only be created using json data
     */
    private ChangeProgramdataPathRequestData()
    {

    }

    private String path;

    /**
     * The client sends back the status that path validation reported for this path.
     */
    private ValidatePathResponseData.PathStatus type;

    private ChangeProgramdataPathHandler.ChangeAction action;

    /**
     * @return the path to the new programdata folder
     */
    public String getPath()
    {
        return path;
    }

    /**
     * @return the status of the selected programdata folder
     */
    public ValidatePathResponseData.PathStatus getType()
    {
        return type;
    }

    /**
     * @return the {@link ChangeProgramdataPathHandler.ChangeAction} that should be performed
     */
    public ChangeProgramdataPathHandler.ChangeAction getAction()
    {
        return action;
    }
}
