package com.inet.maintenance.server.useraccounts.handler;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.server.useraccounts.UserAccountDeleter;
import com.inet.maintenance.server.useraccounts.data.UserCleanupDeleteRequestData;

/**
 * Handles "maintenance_usercleanup_delete" and starts the removal of the selected users.
 */
public class UserCleanupDeleteHandler extends MaintenanceHandler<UserCleanupDeleteRequestData, Void>
{

  @Override
  public String getMethodName()
  {
    return "maintenance_usercleanup_delete";
  }

  /**
   * Remove a set of selected users.
   *
   * @param requestData contains the list of selected user accounts
   * @throws ClientMessageException if a deletion is already running
   */
  public Void deleteUsers( UserCleanupDeleteRequestData requestData ) throws ClientMessageException
  {
    // The deleter receives the whole request. Its progress is read later by the poll handler.
    if( !UserAccountDeleter.deleteUserAccounts( requestData ) )
    {
      throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "useraccountdeletion.alreadyrunning" ) );
    }
    return null;
  }

  @Override
  public Void invoke( UserCleanupDeleteRequestData data ) throws ClientMessageException
  {
    return deleteUsers( data );
  }
}
