// Stand-in for the host server's class com.inet.usersandgroups.UsersAndGroupsEventLogWrapper (the real server is not part of this project).
package com.inet.usersandgroups;

/**
 * Writes events of the users and groups management, e.g. {@code UsersAndGroupsEventLog::log}.
 */
@FunctionalInterface
public interface UsersAndGroupsEventLogWrapper
{
    /**
     * Writes an event.
     * @param event the event
     * @param user the name of the user who caused the event, null for the system
     * @param detail more information, may be null
     */
    void log( UsersAndGroupsEventLog event, String user, Object detail );
}
