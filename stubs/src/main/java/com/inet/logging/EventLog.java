// Stand-in for the host server's class com.inet.logging.EventLog (the real server is not part of this project).
package com.inet.logging;

/**
 * The host's event logs (audit files inside the program data).
 */
public class EventLog
{
    /**
     * Closes every open event log, so that the program data folder can be moved.
     * The stand-in keeps no event log files, so there is nothing to close and this does nothing.
     */
    public static void closeAll()
    {
        // no event log files are open in the stand-in
    }
}
