/*
 * Presents the users and groups cache entry by reading state held in a UsersAndGroupsCacheAction
 * instead of querying the managers itself. The action refreshes its two indexer states in
 * updateAction. The details message, polling flag and progress all read what that last refresh
 * stored, and getCacheAction returns the same action instance.
 */
package com.inet.maintenance.server.cache;

import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.search.index.IndexerStatus;

/**
 * Extension to provide details for the "User and groups" cache to be included in maintenance page cache handling
 *
 */
public class UsersAndGroupsCacheExtension implements MaintenanceCacheExtension
{

    private UsersAndGroupsCacheAction cacheAction;

    /**
     * Constructor.
     *
     * @param cacheAction the cache action that provides the indexer states
     * @see UsersAndGroupsCacheAction
     */
    public UsersAndGroupsCacheExtension( UsersAndGroupsCacheAction cacheAction )
    {
        super();
        this.cacheAction = cacheAction;
    }

    @Override
    public MaintenanceCacheAction getCacheAction()
    {
        return cacheAction;
    }

    @Override
    public String getTitle()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "usersAndGroupsCache.title" );
    }

    @Override
    public String getDescription()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "usersAndGroupsCache.description" );
    }

    @Override
    public String getDetailsMessage()
    {
        IndexerStatus userStatus = cacheAction.getUserManagerIndexerStatus();
        IndexerStatus groupStatus = cacheAction.getUserGroupManagerIndexerStatus();
        // Before the first refresh, both counts hold the -1 sentinel set by the action's
        // constructor, so the unknown message is shown until real counts exist.
        if( userStatus.getToBeIndexed() == UsersAndGroupsCacheAction.INDEXER_COUNT_NOT_AVAILABLE
                || groupStatus.getToBeIndexed() == UsersAndGroupsCacheAction.INDEXER_COUNT_NOT_AVAILABLE )
        {
            return InetMaintenanceServerPlugin.MSG.getMsg( "usersAndGroupsCache.detailsmessage.unknown" );
        }
        return InetMaintenanceServerPlugin.MSG.getMsg( "usersAndGroupsCache.detailsmessage",
                                                       userStatus.getStatistics(),
                                                       groupStatus.getStatistics() );
    }

    @Override
    public String getDetailsLink()
    {
        return null;
    }

    @Override
    public boolean getNeedsPolling()
    {
        // Polling stays on while either the user indexer or the user group indexer reports
        // running.
        return cacheAction.isIndexerRunning();
    }

    @Override
    public int getProgress()
    {
        // The action weights users 90 and groups 10. For example, 45 of 90 users indexed gives 45,
        // and a group count of 0 counts as complete for 10, so the result is 55.
        return cacheAction.getProgress();
    }

}
