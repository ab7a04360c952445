package com.inet.maintenance.server.useraccounts;

import com.inet.id.GUID;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.server.useraccounts.data.UserCleanupDeleteRequestData;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResultEntry;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.ThreadPool;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Class for the deletion of user accounts
 */
public class UserAccountDeletion
{
    /**
     * Only one deletion runs at a time; the last started work is kept so isRunning can tell
     * whether it has finished.
     */
    private static ThreadPool.Work<?> runningWork = null;

    /**
     * These static fields are shared progress state, written by the background task and read by
     * the getters without locking, so readers may see values that are still changing.
     */
    private static List<Exception> errors = Collections.synchronizedList( new ArrayList<>() );

    private static int deleted;

    private static int failed;

    private static int toDeleteTotal;

    /**
     * Delete user accounts.
     * Accounts are filtered and filtered results are chosen
     * for deletion (call deleteUserAccount for each).
     *
     * @param request deletion request data.
     * @return true if the deletion was started, false otherwise
     */
    public static synchronized boolean start( UserCleanupDeleteRequestData request )
    {
        // The running check and the start happen under the same class lock, so two callers cannot
        // start two deletions at once.
        if( isRunning() )
        {
            return false;
        }

        Runnable task = () -> {
            Thread.currentThread().setName( "Maintenance - User Account deletion" );
            // The counters are reset inside the task, not at start, so until the new thread runs,
            // the getters still show the previous run's results.
            errors = Collections.synchronizedList( new ArrayList<>() );
            deleted = 0;
            failed = 0;
            toDeleteTotal = 0;

            try( UserAccountScope scope = UserAccountScope.createPrivileged() )
            {
                List<GUID> usersToDelete = null;
                // With "delete all", the accounts are found again on the server from the filter,
                // search term and time range.
                if( request.isDeleteAll() )
                {
                    UserOrGroupFilter filter = null;
                    try
                    {
                        filter = ServerPluginManager.getInstance()
                                                    .getSingleInstanceByName( UserOrGroupFilter.class, request.getFilter(),
                                                                              false );
                    }
                    catch( IllegalStateException ex )
                    {
                        // the filter is undefined, so the accounts are not filtered
                    }
                    List<SearchResultEntry<GUID>> entries = UserCleanupUtils.searchUsersByLastAccess( UserManager.getRecoveryEnabledInstance(),
                                                                          (filter != null ? filter.getSearchPrefix() : "")
                                                                                  + request.getSearchTerm(),
                                                                          request.getFirstTimeStamp(),
                                                                          request.getSecondTimeStamp(), false ).getEntries();
                    if( filter != null )
                    {
                        filter.filterEntries( entries.iterator(), Type.user );
                    }

                    usersToDelete = entries.stream().map( SearchResultEntry::getId ).collect( Collectors.toList() );
                }
                else
                {
                    usersToDelete = request.getSelectedUsers();
                }

                // The total is set before the loop, so during the run, deleted plus failed grows
                // toward this value.
                toDeleteTotal = usersToDelete.size();
                UserManager userManager = UserManager.getRecoveryEnabledInstance();

                InetMaintenanceServerPlugin.LOGGER.info( "Start deletion of user accounts, " + toDeleteTotal + " accounts to delete." );

                // Each account is deleted on its own; an error is recorded and the loop goes on
                // with the next account.
                for( int i = 0; i < usersToDelete.size(); i++ )
                {
                    GUID user = usersToDelete.get( i );
                    try
                    {
                        userManager.deleteUserAccount( user );
                        deleted++;
                    }
                    catch( Exception e )
                    {
                        InetMaintenanceServerPlugin.LOGGER.error( e );
                        errors.add( e );
                        failed++;
                    }
                }
                InetMaintenanceServerPlugin.LOGGER.info( "Deletion of user accounts completed" );

            }
            catch( Exception e )
            {
                errors.add( e );
                InetMaintenanceServerPlugin.LOGGER.error( e );
                InetMaintenanceServerPlugin.LOGGER.error( "Deletion of user accounts failed" );
            }
        };

        // The deletion runs on a pool sub-thread so start returns at once; callers poll isRunning
        // and the getters for progress.
        runningWork = ThreadPool.DEFAULT.startSubThread( task, new BaseRunnableSession());
        return true;
    }

    /**
     * Is the account deletion currently working on deletion tasks
     *
     * @return true if the deletion is running, false otherwise
     */
    public static synchronized boolean isRunning()
    {
        // A deletion counts as running until its work reports it is down; before any start,
        // runningWork is null and this returns false.
        return runningWork != null && !runningWork.isDown();
    }

    /**
     * Returns possible errors during deletion.
     *
     * @return the errors
     */
    public static List<Exception> getErrors()
    {
        // a copy, because the running deletion may still add errors
        return new ArrayList<>( errors );
    }

    /**
     * Returns the number of deleted user accounts.
     *
     * @return the deleted
     */
    public static int getDeleted()
    {
        return deleted;
    }

    /**
     * Returns the amount of accounts that could not be deleted.
     *
     * @return the failed
     */
    public static int getFailed()
    {
        return failed;
    }

    /**
     * Returns the number of user accounts that has been determined for deletion.
     *
     * @return the toDelete
     */
    public static int getToDeleteTotal()
    {
        return toDeleteTotal;
    }
}
