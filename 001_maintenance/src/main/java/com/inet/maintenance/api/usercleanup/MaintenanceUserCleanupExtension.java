package com.inet.maintenance.api.usercleanup;

import com.inet.annotations.InternalApi;

import java.util.List;

/**
 * Interface to provide additional users to the user cleanup, e.g. data stored in a database.
 */
@InternalApi
public interface MaintenanceUserCleanupExtension
{

    /**
     * Returns a list of additional users and their data that are added to the list of users shown in the client. The last access time has to be in GMT0.
     * 
     * @return a list of additional users
     */
    public abstract List<User> getAdditionalUserData( );
}
