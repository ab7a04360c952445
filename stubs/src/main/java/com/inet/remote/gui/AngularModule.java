// Stand-in for the host server's class com.inet.remote.gui.AngularModule (the real server is not part of this project).
package com.inet.remote.gui;

/**
 * Base class of modules whose page is served by an AngularApplicationServlet.
 */
public abstract class AngularModule implements IModule
{
    /**
     * Create a new module.
     */
    public AngularModule()
    {
    }
}
