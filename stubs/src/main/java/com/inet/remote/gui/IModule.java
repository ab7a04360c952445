// Stand-in for the host server's class com.inet.remote.gui.IModule (the real server is not part of this project).
package com.inet.remote.gui;

import com.inet.permissions.Permission;

import java.net.URL;

/**
 * A module of the web GUI, registered with ServerPluginManager under IModule.class. The stand-in host serves the
 * PluginServlet with the same path and checks the module's permission and veto flag for each request.
 */
public interface IModule
{
    /**
     * @return the display name
     */
    String getName();

    /**
     * @return the description
     */
    String getDescription();

    /**
     * @return the path of the module below the server root, e.g. "/maintenance"
     */
    String getPath();

    /**
     * @return the color of the module as CSS color
     */
    String getColor();

    /**
     * @return the URL of the small icon, or null
     */
    String getIconUrl();

    /**
     * @param size the requested size in pixels
     * @return the URL of an icon of about that size, or null
     */
    URL getBigIconUrl( int size );

    /**
     * @return true if the module is not shown in the module list
     */
    boolean isInternal();

    /**
     * @return the permission a user needs for the module, or null for none
     */
    Permission getRequiredPermission();

    /**
     * @return true if the module is available in recovery mode
     */
    default boolean availableInRecovery()
    {
        return false;
    }

    /**
     * @return true if a veto of a VetoPower blocks the module
     */
    default boolean blockableByVeto()
    {
        return true;
    }
}
