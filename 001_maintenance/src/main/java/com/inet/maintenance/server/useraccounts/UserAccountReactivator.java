/*
 * Reactivates deactivated user accounts. The accounts are either a client-selected list of GUIDs
 * or every account returned by a last-access search between two timestamps, optionally narrowed by
 * a filter plugin looked up by name. The single static method runs inside a privileged account
 * scope and walks the list once. It counts total, reactivated and failed accounts and collects
 * user-facing error messages. Accounts that no longer exist are reported together in one message.
 * The method is synchronized on the class, so concurrent calls run one after another.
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
 * This class implements the functionality for the reactivation of user accounts.
 */
public class UserAccountReactivator
{
  /**
   * Reactivates the selected user accounts.
   *
   * @param requestData specifies parameters from the client
   * @return the error messages and totals
   */
  public static synchronized UserReactivationResponseData reactivateUserAccounts( UserReactivationRequestData requestData )
  {
    List<String> errors = new ArrayList<>();

    // The counters keep whatever values they reached if the outer try fails. A failure before the
    // list is built returns all three as zero.
    int totalCount = 0;
    int reactivatedCount = 0;
    int failedCount = 0;

    // Try-with-resources closes the privileged scope when the block ends, also when an exception
    // leaves it.
    try( UserAccountScope priv = UserAccountScope.createPrivileged() )
    {
      List<GUID> usersToReactivate = null;
      if( requestData.isReactivateAll() )
      {
        UserOrGroupFilter filter = null;
        // If the lookup throws IllegalStateException, filter stays null and the search runs with
        // no prefix and no entry filtering.
        try
        {
          filter = ServerPluginManager.getInstance().getSingleInstanceByName( UserOrGroupFilter.class, requestData.getFilter(), false );
        }
        catch( IllegalStateException ex )
        {
          // doesn't matter
        }

        // The filter's search prefix is put in front of the search term, so prefix "p" with term
        // "smith" searches for "psmith". Without a filter the term is used alone.
        List<SearchResultEntry<GUID>> foundEntries =
          UserCleanupUtils.searchUsersByLastAccess( UserManager.getRecoveryEnabledInstance(), ( filter != null ? filter.getSearchPrefix() : "" ) + requestData.getSearchTerm(),
                                   requestData.getFirstTimeStamp(), requestData.getSecondTimeStamp(), false )
            .getEntries();
        if( filter != null )
        {
          // The filter gets an iterator over foundEntries, so any entries it removes through it
          // are gone before the GUIDs are mapped below.
          filter.filterEntries( foundEntries.iterator(), Type.user );
        }
        usersToReactivate = foundEntries.stream().map( SearchResultEntry::getId ).collect( Collectors.toList() );
      }
      else
      {
        // In selection mode the client's list is used as is, and the search term, timestamps and
        // filter are ignored.
        usersToReactivate = requestData.getSelectedUsers();
      }

      // The total counts list entries, so a GUID listed twice counts twice. Its second pass finds
      // the account already active and adds an error.
      totalCount = usersToReactivate.size();

      UserManager userManager = UserManager.getRecoveryEnabledInstance();

      InetMaintenanceServerPlugin.LOGGER.info( "Start reactivation of user accounts, " + totalCount + " accounts to reactivate." );

      int userAlreadyDeletedCount = 0;
      // Each GUID adds exactly one to either reactivatedCount or failedCount, so the two sum to
      // totalCount once the loop finishes.
      for( int i = 0; i < usersToReactivate.size(); i++ )
      {
        GUID guid = usersToReactivate.get( i );
        try
        {
          UserAccount userAccount = userManager.getUserAccount( guid );
          // A missing account is only counted here, and the deleted accounts are reported together
          // after the loop.
          if( userAccount == null )
          {
            userAlreadyDeletedCount++;
            failedCount++;
          }
          else if( !userAccount.isActive() )
          {
            userManager.setUserAccountActive( guid );
            reactivatedCount++;
          }
          else
          {
            errors.add( InetMaintenanceServerPlugin.MSG.getMsg( "useraccountreactivation.alreadyreactivated", userAccount.getDisplayName() ) );
            failedCount++;
          }
        }
        catch( Exception ex )
        {
          errors.add( StringFunctions.getUserFriendlyErrorMessage( ex ) );
          InetMaintenanceServerPlugin.LOGGER.error( ex );
          failedCount++;
        }
      }

      if( userAlreadyDeletedCount > 0 )
      {
        errors.add( InetMaintenanceServerPlugin.MSG.getMsg( "useraccountdeactivation.usersalreadydeleted", userAlreadyDeletedCount ) );
      }

      InetMaintenanceServerPlugin.LOGGER.info( "Reactivation of user accounts completed. " + reactivatedCount + " of " + totalCount + " reactivated." );
    }
    catch( Exception ex )
    {
      errors.add( StringFunctions.getUserFriendlyErrorMessage( ex ) );
      InetMaintenanceServerPlugin.LOGGER.error( ex );
      InetMaintenanceServerPlugin.LOGGER.error( "Reactivation of user accounts failed" );
    }

    // With more than 11 messages, the first 10 are kept and one summary with the number dropped is
    // added. With exactly 11, all are kept. For example, 25 errors become 10 plus a summary for
    // 15.
    int previousSize = errors.size();
    if( previousSize > 11 )
    {
      errors = errors.subList( 0, 10 );
      errors.add( InetMaintenanceServerPlugin.MSG_CLIENT.getMsg( "maintenance.usercleanup.filtered.failed.error", previousSize - 10 ) );
    }
    return new UserReactivationResponseData( totalCount, reactivatedCount, failedCount, errors );
  }
}
