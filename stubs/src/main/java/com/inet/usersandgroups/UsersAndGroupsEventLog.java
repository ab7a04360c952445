// Stand-in for the host server's class com.inet.usersandgroups.UsersAndGroupsEventLog (the real server is not part of this project).
package com.inet.usersandgroups;

import com.inet.logging.LogManager;

/**
 * Events of the users and groups management that go to the event log.
 */
public enum UsersAndGroupsEventLog
{
    /** User and group data were replaced by the data of a backup. */
    DataRestoredFromBackup;

    /**
     * Writes this event to the log of the users and groups management.
     * @param user the name of the user who caused the event, null for the system
     * @param detail more information, may be null
     */
    public void log( String user, Object detail )
    {
        LogManager.getLogger( "UsersAndGroups" ).info( "Event " + name() + ( user != null ? ", user: " + user : "" )
            + ( detail != null ? ", " + detail : "" ) );
    }
}
