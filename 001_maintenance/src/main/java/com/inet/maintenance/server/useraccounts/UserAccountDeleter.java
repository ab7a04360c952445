package com.inet.maintenance.server.useraccounts;

import static com.inet.maintenance.InetMaintenanceServerPlugin.LOGGER;

import com.inet.id.GUID;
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
 * This class deletes the accounts with the parameters in the given request.
 * The static state is evaluated through the {@link #isRunning()}, {@link #getErrors()},
 * {@link #getDeleted()}, {@link #getFailed()} and {@link #getToDeleteTotal()} methods.
 */
public class UserAccountDeleter
{
    /**
     * The worker of the most recent deletion. isRunning checks it, and a finished worker allows a
     * new deletion to start.
     */
    private static ThreadPool.Work<?> deletionWork = null;

    /**
     * Replaced with a new list at the start of each run, so callers keep the list of the run they
     * asked about. The counters are reset as well.
     */
    private static List<Exception>    errors       = Collections.synchronizedList( new ArrayList<>() );

    private static int                deleted;

    private static int                failed;

    private static int                toDeleteTotal;

    /**
     * Starts the deletion of the given accounts.
     * 
     * @param request with the users which should be deleted
     * @return true if the deletion could start, false if a deletion is already running.
     */
    public synchronized static boolean deleteUserAccounts( UserCleanupDeleteRequestData request )
    {
        // Only one deletion runs at a time. The check and the start of the work happen under the
        // same class lock.
        if( isRunning() )
        {
            return false;
        }

        // Runs on a pool thread. Until the thread reaches the reset below, the getters still
        // report the previous run.
        Runnable runnable = () -> {
            // name the thread
            Thread.currentThread().setName( "Maintenance - User Account deletion" );

            // reset the static information
            errors = Collections.synchronizedList( new ArrayList<>() );
            deleted = 0;
            failed = 0;
            toDeleteTotal = 0;
            List<GUID> toDelete = null;
            try (UserAccountScope scope = UserAccountScope.createPrivileged())
            {
                if( request.isDeleteAll() )
                {
                    UserOrGroupFilter filter = null;
                    try
                    {
                        filter = ServerPluginManager.getInstance().getSingleInstanceByName( UserOrGroupFilter.class,
                                                                                            request.getFilter(), false );
                    }
                    catch( IllegalStateException ex )
                    {
                        // the filter not due to an error but because it is undefined
                    }
                    // Uses the same unlocked-only search as the deactivation path, limited to
                    // 10000 results.
                    List<SearchResultEntry<GUID>> results =
                            UserCleanupUtils.searchUsersByLastAccess( UserManager.getRecoveryEnabledInstance(),
                                                                      (filter != null ? filter.getSearchPrefix() : "")
                                                                              + request.getSearchTerm(),
                                                                      request.getFirstTimeStamp(),
                                                                      request.getSecondTimeStamp(), false )
                                            .getEntries();

                    if( filter != null )
                    {
                        filter.filterEntries( results.iterator(), Type.user );
                    }

                    toDelete = results.stream().map( SearchResultEntry<GUID>::getId ).collect( Collectors.toList() );
                }
                else
                {
                    // delete only the selected users
                    toDelete = request.getSelectedUsers();
                }
                toDeleteTotal = toDelete.size();
                UserManager userManager = UserManager.getRecoveryEnabledInstance();

                LOGGER.info( "Start deletion of user accounts, " + toDeleteTotal + " accounts to delete." );
                for( int i = 0; i < toDelete.size(); i++ )
                {
                    GUID id = toDelete.get( i );
                    // A failure for one account is logged and counted, and deletion continues with
                    // the remaining accounts.
                    try
                    {
                        // delete the account
                        userManager.deleteUserAccount( id );
                        deleted++;
                    }
                    catch( Exception ex )
                    {
                        LOGGER.error( ex );
                        errors.add( ex );
                        failed++;
                    }
                }
                LOGGER.info( "Deletion of user accounts completed" );
            }
            catch( Exception ex )
            {
                errors.add( ex );
                LOGGER.error( ex );
                LOGGER.error( "Deletion of user accounts failed" );
            }
        };
        // The work is stored under the lock, so a second call sees it as running.
        deletionWork = ThreadPool.DEFAULT.startSubThread( runnable, new BaseRunnableSession() );
        return true;
    }

    /**
     * @return true if a deletion is currently running.
     */
    public synchronized static boolean isRunning()
    {
        return deletionWork != null && !deletionWork.isDown();
    }

    /**
     * @return the errors that occurred during the last deletion
     */
    public static List<Exception> getErrors()
    {
        return errors;
    }

    /**
     * @return the number of successful deleted accounts
     */
    public static int getDeleted()
    {
        return deleted;
    }

    /**
     * @return the number accounts where a deletion was not successful
     */
    public static int getFailed()
    {
        return failed;
    }

    /**
     * @return the total number of accounts that should be deleted
     */
    public static int getToDeleteTotal()
    {
        return toDeleteTotal;
    }
}
