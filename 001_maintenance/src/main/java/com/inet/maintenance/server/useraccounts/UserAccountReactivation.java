/*
 * Reactivates a batch of user accounts under a privileged scope and reports how many changed, how
 * many failed, and why. The batch comes from the caller's selected GUIDs or from a last-access
 * search, which a named filter plugin can prefix and then narrow. Each account is reloaded: only
 * inactive ones are set active, and missing accounts, accounts already active and thrown
 * exceptions each add one failure and one message. The static synchronized method lets only one
 * reactivation run at a time in this class.
 */
package com.inet.maintenance.server.useraccounts;

import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.server.useraccounts.data.UserReactivationRequestData;
import com.inet.maintenance.server.useraccounts.data.UserReactivationResponseData;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Class for reactivation of user accounts
 *
 */
public class UserAccountReactivation
{

    /**
     * Reactivate user accounts.
     * Accounts are filtered and filtered results are chosen
     * for reactivation (call setUserAccountActive for each).
     *
     * @param request reactivation request data.
     * @return a response containing the reactivation status
     */
    public static synchronized UserReactivationResponseData reactivate( UserReactivationRequestData request )
    {
        // These values sit outside the try so a response is returned even when the privileged
        // block fails; size remains 0 if it fails before the batch is determined.
        int reactivated = 0;
        int failed = 0;
        int size = 0;
        List<String> failedMessages = new ArrayList<>();
        // The privileged scope is closed automatically on normal exit or on an exception, which
        // limits the elevated rights to the lookups and updates in this block.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            List<GUID> usersToReactivate = null;
            if( request.isReactivateAll() )
            {
                // An unknown filter name makes the lookup throw IllegalStateException; filter then
                // stays null, so there is no search prefix and no post-filtering.
                UserOrGroupFilter filter = null;
                try
                {
                    filter = ServerPluginManager.getInstance()
                                                                   .getSingleInstanceByName( UserOrGroupFilter.class,
                                                                                             request.getFilter(), false );
                }
                catch( IllegalStateException ex )
                {
                    // the filter is undefined, so the accounts are not filtered
                }
                // The query is the filter prefix followed by the search term, for example prefix P
                // and term abc give Pabc, limited to the last-access range given by the two
                // timestamps.
                List<SearchResultEntry<GUID>> entries = UserCleanupUtils.searchUsersByLastAccess( UserManager.getRecoveryEnabledInstance(),
                                                                      (filter != null ? filter.getSearchPrefix() : "")
                                                                      + request.getSearchTerm(),
                                                                      request.getFirstTimeStamp(),
                                                                      request.getSecondTimeStamp(), false ).getEntries();
                if( filter != null )
                {
                    // The filter is handed an iterator over this list, so the GUIDs collected
                    // below come from the list as the filter leaves it.
                    filter.filterEntries( entries.iterator(), Type.user );
                }

                usersToReactivate = entries.stream().map( SearchResultEntry::getId ).collect( Collectors.toList() );
            }
            else
            {
                // Selected GUIDs are taken as they are; a null list throws at size() and is
                // handled by the outer catch.
                usersToReactivate = request.getSelectedUsers();
            }

            size = usersToReactivate.size();
            UserManager userManager = UserManager.getRecoveryEnabledInstance();

            InetMaintenanceServerPlugin.LOGGER.info( "Start reactivation of user accounts, " + size + " accounts to reactivate." );

            for( int i = 0; i < usersToReactivate.size(); i++ )
            {
                GUID user = usersToReactivate.get( i );
                try
                {
                    // Each account is fetched again so that changes since the search or selection
                    // are seen.
                    UserAccount account = userManager.getUserAccount( user );

                    // an account deleted meanwhile is reported as no longer existing
                    if( account == null )
                    {
                        // The same message key as deactivation is used, with a count of 1 for each
                        // missing account.
                        failedMessages.add( InetMaintenanceServerPlugin.MSG.getMsg( "useraccountdeactivation.usersalreadydeleted", 1 ) );
                        failed++;
                    }
                    // reactivate only deactivated accounts
                    else if( !account.isActive() )
                    {
                        userManager.setUserAccountActive( user );
                        reactivated++;
                    }
                    else
                    {
                        // An account that is already active is left unchanged but still counted as
                        // failed, with its display name in the message.
                        String message = InetMaintenanceServerPlugin.MSG.getMsg( "useraccountreactivation.alreadyreactivated",
                                                                                 account.getDisplayName() );
                        failedMessages.add( message );
                        failed++;
                    }
                }
                catch( Exception e )
                {
                    // An exception for one account is logged and recorded, and processing
                    // continues with the next GUID.
                    failedMessages.add( StringFunctions.getUserFriendlyErrorMessage( e ) );
                    InetMaintenanceServerPlugin.LOGGER.error( e );
                    failed++;
                }
            }

            InetMaintenanceServerPlugin.LOGGER.info( "Reactivation of user accounts completed. " + reactivated + " of " + size
                    + " reactivated." );

        }
        catch( Exception e )
        {
            // The outer failure adds a message without incrementing failed, so the counters and
            // the message list can disagree.
            failedMessages.add( StringFunctions.getUserFriendlyErrorMessage( e ) );
            InetMaintenanceServerPlugin.LOGGER.error( e );
            InetMaintenanceServerPlugin.LOGGER.error( "Reactivation of user accounts failed" );
        }
        int totalAmountErrors = failedMessages.size();
        // The list is capped: 11 or fewer messages pass through unchanged, while 12 become the
        // first 10 plus one summary reporting 2 more.
        if( totalAmountErrors > 11 )
        {
            failedMessages = failedMessages.subList( 0, 10 );
            failedMessages.add( InetMaintenanceServerPlugin.MSG_CLIENT.getMsg( "maintenance.usercleanup.filtered.failed.error",
                                                                               Integer.valueOf( totalAmountErrors - 10 ) ) );
        }

        // Without an outer failure, reactivated plus failed equals size, since every GUID ends up
        // in exactly one counter.
        return new UserReactivationResponseData( size, reactivated, failed, failedMessages );
    }

}
