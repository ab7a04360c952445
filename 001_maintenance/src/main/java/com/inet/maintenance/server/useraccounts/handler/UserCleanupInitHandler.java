/*
 * Gathers the data the client needs to start a user cleanup: the predefined last-access ranges,
 * whether a deletion is running, and descriptions of the usable user filters. Only filters of user
 * type that report themselves as applicable are described, and they are sorted by ascending
 * priority. Any runtime failure is logged and then returned to the client as a user-friendly
 * message.
 */
package com.inet.maintenance.server.useraccounts.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.server.useraccounts.UserAccountDeleter;
import com.inet.maintenance.server.useraccounts.UserCleanupUtils;
import com.inet.maintenance.server.useraccounts.data.UserCleanupInitResponseData;
import com.inet.maintenance.server.useraccounts.data.UserOrGroupFilterDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets up the data for a first user cleanup in the client.
 * <p>
 * Handler for "maintenance_usercleanup_init"
 */
public class UserCleanupInitHandler extends MaintenanceHandler<Void, UserCleanupInitResponseData>
{

  /**
   * Returns the predefined last access ranges, whether a removal is running and the applicable user filters.
   *
   * @return the initial data of the user cleanup
   */
  public UserCleanupInitResponseData getInitInfo( Void data ) throws ClientMessageException
  {
    try
    {
      List<UserOrGroupFilterDescription> filterDescriptions = new ArrayList<>();
      List<UserOrGroupFilter> filters = ServerPluginManager.getInstance().get( UserOrGroupFilter.class );
      for( UserOrGroupFilter filter : filters )
      {
        // Group filters and filters that are not applicable now are left out, so the client only
        // offers filters that the preview and save handlers can use for users.
        if( filter.getFilterType() == Type.user && filter.isApplicable() )
        {
          filterDescriptions.add( new UserOrGroupFilterDescription( filter.getDisplayName(), //
                                                                    filter.getExtensionName(),
                                                                    filter.getPriority() ) );
        }
      }

      // Ascending priority: priorities 20 and 10 are sent as 10 then 20. List.sort is stable, so
      // equal priorities keep the order in which the plugin manager returned them.
      filterDescriptions.sort( ( fd1, fd2 ) -> Integer.compare( fd1.getPriority(), fd2.getPriority() ) );

      // The running flag is read once, when the response is built.
      return new UserCleanupInitResponseData( UserCleanupUtils.createLastAccessRanges(),
                                              UserAccountDeleter.isRunning(), filterDescriptions );
    }
    catch( RuntimeException e )
    {
      // The full exception is logged first, because the client only receives the converted
      // message.
      InetMaintenanceServerPlugin.LOGGER.error( e );
      throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
    }
  }

  @Override
  public String getMethodName()
  {
    return "maintenance_usercleanup_init";
  }

  @Override
  public UserCleanupInitResponseData invoke( Void data ) throws ClientMessageException
  {
    return getInitInfo( data );
  }
}
