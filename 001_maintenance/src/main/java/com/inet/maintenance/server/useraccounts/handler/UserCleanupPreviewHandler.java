/*
 * Returns one block of the users that a cleanup with the given criteria would cover, along with
 * counts for the preview panel. It resolves the optional named filter, runs the last-access search
 * with the filter's prefix in front of the search term, lets the filter work on the result, and
 * then cuts out the block at the requested offset and size. The reset flag and preview counter
 * come back unchanged, together with the number of accounts without temporary ones and the size of
 * the whole filtered result.
 */
package com.inet.maintenance.server.useraccounts.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.server.useraccounts.UserCleanupUtils;
import com.inet.maintenance.server.useraccounts.data.UserCleanupPreviewRequest;
import com.inet.maintenance.server.useraccounts.data.UserCleanupPreviewResponse;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

/**
 * Returns a preview of the users that would be removed based on the selected parameters
 */
public class UserCleanupPreviewHandler extends MaintenanceHandler<UserCleanupPreviewRequest, UserCleanupPreviewResponse>
{

  /**
   * Returns a block of users to add in the preview panel.
   *
   * @param requestData criteria that the users in the preview should match, for example "last access"
   */
  public UserCleanupPreviewResponse getPreview( UserCleanupPreviewRequest requestData ) throws ClientMessageException
  {
    UserManager userManager = UserManager.getRecoveryEnabledInstance();

    // The filter is resolved in a block so the final variable is assigned exactly once. If the
    // lookup throws IllegalStateException, the preview runs without a filter.
    final UserOrGroupFilter userFilter;
    {
      UserOrGroupFilter filter = null;
      try
      {
        filter = ServerPluginManager.getInstance()
                                    .getSingleInstanceByName( UserOrGroupFilter.class, //
                                                              requestData.getFilter(), false );
      }
      catch( IllegalStateException e )
      {
        // continue without filter
      }
      userFilter = filter;
    }

    String filterString = userFilter != null ? userFilter.getSearchPrefix() : "";
    SearchResult<GUID> result = UserCleanupUtils.searchUsersByLastAccess( userManager, //
                                                                     filterString + requestData.getSearchTerm(), //
                                                                     requestData.getFirstTimeStamp(), //
                                                                     requestData.getSecondTimeStamp(), true );

    if( userFilter != null )
    {
      // The filter runs before the list is read and its size taken, so both the block and the
      // result size reflect the filtered entries.
      userFilter.filterEntries( result.getEntries().iterator(), Type.user );
    }

    List<SearchResultEntry<GUID>> list = result.getEntries();

    // total number of user accounts without the temporary ones
    int totalAccounts = userManager.getIndexCount() - UserCleanupUtils.countTemporaryAccounts();
    // size of the whole search result, not only of the returned block
    int resultSize = list.size();

    // Both bounds are clamped to the result size, so offsets past the end give an empty block. For
    // example, with 25 results, offset 20 and block size 10, the block is subList(20, 25) with 5
    // users; with offset 30 it is subList(25, 25), which is empty.
    List users = UserCleanupUtils.toUserList( list.subList(
                                                           Math.min( requestData.getOffset(),
                                                                     resultSize ),
                                                           Math.min( resultSize,
                                                                     requestData.getOffset()
                                                                     + requestData.getBlockSize() ) ) );

    // The reset flag and preview counter are returned as received, along with the block and both
    // counts.
    return new UserCleanupPreviewResponse( users, requestData.isReset(), requestData.getPreviewCounter(),
                                           totalAccounts, resultSize );
  }

  @Override
  public String getMethodName()
  {
    return "maintenance_usercleanup_preview";
  }

  @Override
  public UserCleanupPreviewResponse invoke( UserCleanupPreviewRequest data ) throws ClientMessageException
  {
    return getPreview( data );
  }
}
