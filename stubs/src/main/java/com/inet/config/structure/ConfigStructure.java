// Stand-in for the host server's class com.inet.config.structure.ConfigStructure (the real server is not part of this project).
package com.inet.config.structure;

import com.inet.config.internal.NodeRestarter;

/**
 * Configuration structure helpers; only the restart is used.
 */
public class ConfigStructure
{
    /**
     * Restarts the server, see {@link NodeRestarter#restartAllServerNodes()}.
     */
    public static void restartServer()
    {
        NodeRestarter.restartAllServerNodes();
    }
}
