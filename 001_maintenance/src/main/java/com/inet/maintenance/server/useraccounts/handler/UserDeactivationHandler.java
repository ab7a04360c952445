package com.inet.maintenance.server.useraccounts.handler;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.server.useraccounts.UserAccountDeactivator;
import com.inet.maintenance.server.useraccounts.data.UserDeactivationRequestData;
import com.inet.maintenance.server.useraccounts.data.UserDeactivationResponseData;

/**
 * Handles "maintenance_user_deactivation" and starts the deactivation of the selected users.
 */
public class UserDeactivationHandler extends MaintenanceHandler<UserDeactivationRequestData, UserDeactivationResponseData>
{

  @Override
  public String getMethodName()
  {
    return "maintenance_user_deactivation";
  }

  /**
   * Deactivates a set of selected users.
   *
   * @param requestData contains the list of selected user accounts
   */
  public UserDeactivationResponseData deactivateUsers( UserDeactivationRequestData requestData )
      throws ClientMessageException
  {
    // The deactivator does the work and builds the response, so this handler only passes the
    // request on.
    return UserAccountDeactivator.deactivateUserAccounts( requestData );
  }

  @Override
  public UserDeactivationResponseData invoke( UserDeactivationRequestData data ) throws ClientMessageException
  {
    return deactivateUsers( data );
  }
}
