package com.inet.maintenance.server.cache;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.search.index.IndexerStatus;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.AuthGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Cache action for the "User and groups" cache which re-indexes the search engines of users, user groups and auth groups.
 */
@JsonData
public class UsersAndGroupsCacheAction extends MaintenanceCacheAction
{

    /**
     * Marks a count as unknown; the extension checks toBeIndexed against it to show the "unknown"
     * details text.
     */
    static final int INDEXER_COUNT_NOT_AVAILABLE = -1;

    private IndexerStatus currentUserManagerIndexerStatus;

    private IndexerStatus currentUserGroupsManagerIndexerStatus;

    /**
     * Constructor.
     */
    public UsersAndGroupsCacheAction()
    {
        super( "reloadUsersAndGroupsCache" );
        // Starts as not running with an unknown total, so before the first update no polling is
        // requested and the details read as unknown.
        currentUserManagerIndexerStatus = new IndexerStatus( false, 0, INDEXER_COUNT_NOT_AVAILABLE, 0 );
        currentUserGroupsManagerIndexerStatus = new IndexerStatus( false, 0, INDEXER_COUNT_NOT_AVAILABLE, 0 );
    }

    @Override
    public void updateAction()
    {
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        currentUserManagerIndexerStatus = userManager.getSearchEngine().getIndexerStatus(
                Math.max( INDEXER_COUNT_NOT_AVAILABLE, userManager.getIndexCount() ) );
        UserGroupManager userGroupManager = UserGroupManager.getRecoveryEnabledInstance();
        currentUserGroupsManagerIndexerStatus = userGroupManager.getSearchEngine().getIndexerStatus(
                Math.max( INDEXER_COUNT_NOT_AVAILABLE, userGroupManager.getIndexCount() ) );
        // While either indexer runs, the default state reflects that so the action is not offered
        // as idle.
        setDefaultState( isIndexerRunning() );
    }

    boolean isIndexerRunning()
    {
        return currentUserManagerIndexerStatus.isRunning() || currentUserGroupsManagerIndexerStatus.isRunning();
    }

    @Override
    public String executeAction() throws ClientMessageException
    {
        // Starts all three reindexes without waiting; progress is observed later through
        // updateAction. Auth groups are reindexed but not included in the progress.
        UserManager.getRecoveryEnabledInstance().getSearchEngine().reIndexAsync();
        UserGroupManager.getRecoveryEnabledInstance().getSearchEngine().reIndexAsync();
        AuthGroupManager.getInstance().getSearchEngine().reIndexAsync();
        return getDefaultExecuteActionMessage();
    }

    /**
     * Return the progress of this cache entry.
     *
     * @return the progress from 0 to 100
     */
    int getProgress()
    {
        // The progress calculation give the user manager task 90% of the whole progress update and the group manager tasks the remaining 10%.
        double currentUserManagerIndexerStatusPercent = currentUserManagerIndexerStatus.getIndexed() < 0
                || currentUserManagerIndexerStatus.getToBeIndexed() <= 0
                ? 1
                : ( (double)currentUserManagerIndexerStatus.getIndexed() / currentUserManagerIndexerStatus.getToBeIndexed() );
        currentUserManagerIndexerStatusPercent *= 90;
        double currentUserGroupsManagerIndexerStatusPercent = currentUserGroupsManagerIndexerStatus.getIndexed() < 0
                || currentUserGroupsManagerIndexerStatus.getToBeIndexed() <= 0
                ? 1
                : ( (double)currentUserGroupsManagerIndexerStatus.getIndexed()
                        / currentUserGroupsManagerIndexerStatus.getToBeIndexed() );
        currentUserGroupsManagerIndexerStatusPercent *= 10;
        return (int)( currentUserManagerIndexerStatusPercent + currentUserGroupsManagerIndexerStatusPercent );
    }

    /**
     * Get the indexer status of the user manager.
     *
     * @return the indexer status of the user manager
     */
    IndexerStatus getUserManagerIndexerStatus()
    {
        return currentUserManagerIndexerStatus;
    }

    /**
     * Get the indexer status of the user group manager.
     *
     * @return the indexer status of the user group manager
     */
    IndexerStatus getUserGroupManagerIndexerStatus()
    {
        return currentUserGroupsManagerIndexerStatus;
    }

}
