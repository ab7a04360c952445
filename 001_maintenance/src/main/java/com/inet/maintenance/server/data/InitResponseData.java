package com.inet.maintenance.server.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * The data to initialize the maintenance page
 * 
 */
@JsonData
public class InitResponseData
{

    private ArrayList<MaintenanceExtensionDefinition> extensions;

    /**
     * A null warning means shutdown is allowed; otherwise it holds the reason it is not.
     */
    private String serverShutdownWarning;

    /**
     * Restart defaults to false until setRestartPossible is called.
     */
    private boolean isRestartPossible;

    /**
     * The default constructor, it should only be used by json data.
     */
    public InitResponseData()
    {

    }

    /**
     * @param isRestartPossible is set to true when the server admin allows a restart through this plugin.
     */
    public void setRestartPossible( boolean isRestartPossible )
    {
        this.isRestartPossible = isRestartPossible;
    }

    /**
     * @param extensions is addition to the fixed submenu a list of all maintenance extensions
     */
    public void setExtensions( ArrayList<MaintenanceExtensionDefinition> extensions )
    {
        this.extensions = extensions;
    }

    /**
     * @param warning is set to null if the server shutdown is allowed or the error message why the server isn't allowed to shutdown the server.
     */
    public void setServerShutdownWarning( String warning )
    {
        this.serverShutdownWarning = warning;
    }

    /**
     * @return extensions is addition to the fixed submenu a list of all maintenance extensions
     */
    public ArrayList<MaintenanceExtensionDefinition> getExtensions()
    {
        return extensions;
    }

    /**
     * @return is set to null if the server shutdown is allowed or the error message why the server isn't allowed to shutdown the server.
     */
    public String getServerShutdownWarning()
    {
        return serverShutdownWarning;
    }

    /**
     * @return is set to true when the server admin allows a restart through this plugin.
     */
    public boolean isRestartPossible()
    {
        return isRestartPossible;
    }
}
