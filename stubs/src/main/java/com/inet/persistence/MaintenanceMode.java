// Stand-in for the host server's class com.inet.persistence.MaintenanceMode (the real server is not part of this project).
package com.inet.persistence;

/**
 * Whether the server is in maintenance mode (the program data is being changed). Starts may nest: the mode ends
 * when each {@link #start()} has had its {@link #finish()}.
 */
public enum MaintenanceMode
{
    /** Normal operation. */
    NONE,
    /** Maintenance is running. */
    ACTIVE;

    private static int active;

    /**
     * @return the current mode
     */
    public static synchronized MaintenanceMode getState()
    {
        return active > 0 ? ACTIVE : NONE;
    }

    /**
     * Enters maintenance mode.
     */
    public static synchronized void start()
    {
        active++;
    }

    /**
     * Leaves maintenance mode (once per {@link #start()}).
     */
    public static synchronized void finish()
    {
        if( active > 0 )
        {
            active--;
        }
    }
}
