/*
 * Deactivates a batch of user accounts under a privileged scope and returns counts plus a capped
 * list of messages. The batch is either the caller's explicit GUID selection or the result of a
 * last-access search, optionally narrowed by a filter plugin looked up by name. Each account is
 * then loaded again: only active ones are switched inactive, while missing or already inactive
 * accounts and per-account exceptions count as failures with a message. Because the method is
 * static synchronized, calls to it in this class run one at a time.
 */
package com.inet.maintenance.server.useraccounts;

import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.server.useraccounts.data.UserDeactivationRequestData;
import com.inet.maintenance.server.useraccounts.data.UserDeactivationResponseData;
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
 * Class for the deactivation of user accounts
 *
 */
public class UserAccountDeactivation
{

    /**
     * Deactivate user accounts.
     * Accounts are filtered and filtered results are chosen
     * for deactivation (call setUserAccountInactive for each).
     *
     * @param request deactivation request data.
     * @return a response containing the deactivation status
     */
    public static synchronized UserDeactivationResponseData deactivate( UserDeactivationRequestData request )
    {
        // The counters are declared outside the try so the response can still be built when the
        // privileged block throws; size stays 0 if that happens before the batch is known.
        int deactivated = 0;
        int failed = 0;
        int size = 0;
        List<String> failedMessages = new ArrayList<>();
        // Try-with-resources closes the privileged scope when the loop ends or an exception
        // escapes, so the elevated lookups and state changes happen only inside this block.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            List<GUID> usersToDeactivate = null;
            if( request.isDeactivateAll() )
            {
                // If no filter plugin is registered under the requested name, the lookup throws
                // IllegalStateException and filter stays null, so the search uses the bare term
                // and no post-filtering runs.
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
                // The filter's search prefix is put in front of the term (prefix P and term abc
                // give the query Pabc), and the two timestamps bound the last-access range.
                List<SearchResultEntry<GUID>> entries = UserCleanupUtils.searchUsersByLastAccess( UserManager.getRecoveryEnabledInstance(),
                                                                      (filter != null ? filter.getSearchPrefix() : "")
                                                                              + request.getSearchTerm(),
                                                                      request.getFirstTimeStamp(),
                                                                      request.getSecondTimeStamp(), false ).getEntries();
                if( filter != null )
                {
                    // The filter gets an iterator over this same list, so the ID list built next
                    // reflects the list as the filter leaves it.
                    filter.filterEntries( entries.iterator(), Type.user );
                }

                usersToDeactivate = entries.stream().map( SearchResultEntry::getId ).collect( Collectors.toList() );
            }
            else
            {
                // The selection is used as given; a null list throws at size() below and ends in
                // the outer catch.
                usersToDeactivate = request.getSelectedUsers();
            }

            size = usersToDeactivate.size();
            UserManager userManager = UserManager.getRecoveryEnabledInstance();

            InetMaintenanceServerPlugin.LOGGER.info( "Start deactivation of user accounts, " + size + " accounts to deactivate." );

            for( int i = 0; i < usersToDeactivate.size(); i++ )
            {
                GUID user = usersToDeactivate.get( i );
                try
                {
                    // Reloading each account picks up changes made after the search or selection.
                    UserAccount account = userManager.getUserAccount( user );

                    // an account deleted meanwhile is reported as no longer existing
                    if( account == null )
                    {
                        failedMessages.add( InetMaintenanceServerPlugin.MSG.getMsg( "useraccountdeactivation.usersalreadydeleted", 1 ) );
                        failed++;
                    }
                    // deactivate only active accounts
                    else if( account.isActive() )
                    {
                        userManager.setUserAccountInactive( user );
                        deactivated++;
                    }
                    else
                    {
                        // An account that is already inactive is not changed but is still counted
                        // as failed, with a message naming it.
                        String message = InetMaintenanceServerPlugin.MSG.getMsg( "useraccountdeactivation.alreadydeactivated",
                                                                                 account.getDisplayName() );
                        failedMessages.add( message );
                        failed++;
                    }
                }
                catch( Exception e )
                {
                    // One failing account is recorded and logged, and the loop moves on to the
                    // next GUID.
                    failedMessages.add( StringFunctions.getUserFriendlyErrorMessage( e ) );
                    InetMaintenanceServerPlugin.LOGGER.error( e );
                    failed++;
                }
            }

            InetMaintenanceServerPlugin.LOGGER.info( "Deactivation of user accounts completed. " + deactivated + " of " + size
                    + " deactivated." );

        }
        catch( Exception e )
        {
            // This path adds a message but does not raise failed, so failed can be lower than the
            // number of messages.
            failedMessages.add( StringFunctions.getUserFriendlyErrorMessage( e ) );
            InetMaintenanceServerPlugin.LOGGER.error( e );
            InetMaintenanceServerPlugin.LOGGER.error( "Deactivation of user accounts failed" );
        }
        int totalAmountErrors = failedMessages.size();
        // With 11 messages or fewer all are kept; with 15, for example, the first 10 stay and one
        // summary message reports the other 5, giving 11 entries.
        if( totalAmountErrors > 11 )
        {
            failedMessages = failedMessages.subList( 0, 10 );
            failedMessages.add( InetMaintenanceServerPlugin.MSG_CLIENT.getMsg( "maintenance.usercleanup.filtered.failed.error",
                                                                               Integer.valueOf( totalAmountErrors - 10 ) ) );
        }

        // Unless the outer catch cut the loop short, deactivated plus failed equals size, because
        // each GUID ends in exactly one of the two counters.
        return new UserDeactivationResponseData( size, deactivated, failed, failedMessages );
    }
}
