/*
 * Deactivates user accounts on request, either an explicit list of ids or every non-locked,
 * non-temporary user whose last access lies in the requested range, optionally narrowed by a named
 * filter. It works inside a privileged account scope and counts each id as deactivated or failed.
 * It collects readable error messages and logs progress. It always returns a response, even when
 * the run aborts. The method is static and synchronized, so only one deactivation runs at a time.
 */
package com.inet.maintenance.server.useraccounts;

import static com.inet.maintenance.InetMaintenanceServerPlugin.LOGGER;
import static com.inet.maintenance.InetMaintenanceServerPlugin.MSG;
import static com.inet.maintenance.InetMaintenanceServerPlugin.MSG_CLIENT;

import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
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
 * Contains the logic to deactivate user accounts.
 */
public class UserAccountDeactivator
{
    /**
     * Starts the deactivation of the accounts in {@link UserDeactivationRequestData} and returns a
     * {@link UserDeactivationResponseData} containing the deactivation result.
     */
    public synchronized static UserDeactivationResponseData deactivateUserAccounts( UserDeactivationRequestData request )
    {
        // These are declared outside the try so the response can carry the partial counts if an
        // exception aborts the run.
        List<String> errors = new ArrayList<>();
        int deactivated = 0;
        int failed = 0;
        int toDeactivateTotal = 0;
        // The privileged scope is closed when the block ends, whether it finishes or throws.
        try (UserAccountScope scope = UserAccountScope.createPrivileged())
        {
            List<GUID> toDeactivate = null;
            if( request.isDeactivateAll() )
            {
                // deactivate all
                UserOrGroupFilter filter = null;
                try
                {
                    // An unknown or unset filter name leaves `filter` null, and the search then
                    // runs with just the search term.
                    filter = ServerPluginManager.getInstance()
                                                .getSingleInstanceByName( UserOrGroupFilter.class, request.getFilter(),
                                                                          false );
                }
                catch( IllegalStateException ex )
                {
                    // the filter not due to an error but because it is undefined
                }

                // The last argument false adds a condition that keeps only unlocked users;
                // temporary accounts are always excluded by the search.
                List<SearchResultEntry<GUID>> results =
                        UserCleanupUtils.searchUsersByLastAccess( UserManager.getRecoveryEnabledInstance(),
                                                                  (filter != null ? filter.getSearchPrefix() : "")
                                                                          + request.getSearchTerm(),
                                                                  request.getFirstTimeStamp(),
                                                                  request.getSecondTimeStamp(), false ).getEntries();

                if( filter != null )
                {
                    // The filter gets an iterator over the search results, so any entries it drops
                    // are already gone before the ids are collected.
                    filter.filterEntries( results.iterator(), Type.user );
                }

                toDeactivate = results.stream().map( SearchResultEntry<GUID>::getId ).collect( Collectors.toList() );
            }
            else
            {
                // deactivate only the selected users
                toDeactivate = request.getSelectedUsers();
            }
            toDeactivateTotal = toDeactivate.size();
            UserManager userManager = UserManager.getRecoveryEnabledInstance();

            LOGGER.info( "Start deactivation of user accounts, " + toDeactivateTotal + " accounts to deactivate." );

            // Ids whose account no longer exists are counted here and reported as one summary
            // message instead of one message per id.
            int noLongerExistUsers = 0;
            for( int i = 0; i < toDeactivate.size(); i++ )
            {
                GUID id = toDeactivate.get( i );
                try
                {
                    UserAccount account = userManager.getUserAccount( id );
                    // A missing account counts as failed but adds no message of its own.
                    if( account == null )
                    {
                        noLongerExistUsers++;
                        failed++;
                    }
                    else if( account.isActive() )
                    {
                        userManager.setUserAccountInactive( id );
                        deactivated++;
                    }
                    else
                    {
                        // An account that is already inactive is counted as failed, and its
                        // display name is added to the errors.
                        errors.add( MSG.getMsg( "useraccountdeactivation.alreadydeactivated",
                                                account.getDisplayName() ) );
                        failed++;
                    }
                }
                catch( Exception ex )
                {
                    // An error on one account is recorded and the loop goes on with the next id.
                    errors.add( StringFunctions.getUserFriendlyErrorMessage( ex ) );
                    LOGGER.error( ex );
                    failed++;
                }
            }
            // Adds a single message giving how many of the listed accounts had already been
            // deleted.
            if( noLongerExistUsers > 0 )
            {
                errors.add( MSG.getMsg( "useraccountdeactivation.usersalreadydeleted", noLongerExistUsers ) );
            }
            LOGGER.info( "Deactivation of user accounts completed. " + deactivated + " of " + toDeactivateTotal
                    + " deactivated." );
        }
        catch( Exception ex )
        {
            // This catch is reached on failures outside the per-account loop, such as the search;
            // the counts so far are still returned.
            errors.add( StringFunctions.getUserFriendlyErrorMessage( ex ) );
            LOGGER.error( ex );
            LOGGER.error( "Deactivation of user accounts failed" );
        }
        // If there are more than 11 errors, only the first 10 are displayed, followed by an information
        // about how many further errors have occurred.
        int errorCount = errors.size();
        // With 15 errors the list keeps the first 10 and then one message reporting 5 more. With
        // exactly 11 errors, all 11 are kept.
        if( errorCount > 11 )
        {
            errors = errors.subList( 0, 10 );
            errors.add( MSG_CLIENT.getMsg( "maintenance.usercleanup.filtered.failed.error", errorCount - 10 ) );
        }
        return new UserDeactivationResponseData( toDeactivateTotal, deactivated, failed, errors );
    }
}
