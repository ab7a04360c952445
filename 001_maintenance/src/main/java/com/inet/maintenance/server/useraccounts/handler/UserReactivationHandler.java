package com.inet.maintenance.server.useraccounts.handler;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.server.useraccounts.UserAccountReactivator;
import com.inet.maintenance.server.useraccounts.data.UserReactivationRequestData;
import com.inet.maintenance.server.useraccounts.data.UserReactivationResponseData;

/**
 * Handles "maintenance_user_reactivation" and starts the reactivation of the selected users.
 */
public class UserReactivationHandler extends MaintenanceHandler<UserReactivationRequestData, UserReactivationResponseData>
{

  @Override
  public String getMethodName()
  {
    return "maintenance_user_reactivation";
  }

  /**
   * Reactivates a set of selected users.
   *
   * @param requestData contains the list of selected user accounts to be reactivated
   */
  public UserReactivationResponseData reactivateUsers( UserReactivationRequestData requestData ) throws ClientMessageException
  {
    // The reactivator does the work and builds the response, so this handler only passes the
    // request on.
    return UserAccountReactivator.reactivateUserAccounts( requestData );
  }

  @Override
  public UserReactivationResponseData invoke( UserReactivationRequestData data ) throws ClientMessageException
  {
    return reactivateUsers( data );
  }
}
