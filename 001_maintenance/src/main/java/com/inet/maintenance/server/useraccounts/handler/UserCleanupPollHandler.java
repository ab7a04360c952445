package com.inet.maintenance.server.useraccounts.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.server.useraccounts.UserAccountDeleter;
import com.inet.maintenance.server.useraccounts.data.PollResponseData;
import com.inet.maintenance.server.useraccounts.data.PollResponseRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles "maintenance_usercleanup_poll" and repeatedly called during the removal process. Provides immediate
 * feedback about what is going on and errors if they occur.
 */
public class UserCleanupPollHandler extends MaintenanceHandler<PollResponseRequest, PollResponseData>
{

  @Override
  public String getMethodName()
  {
    return "maintenance_usercleanup_poll";
  }

  /**
   * Looks up the current status of the user deletion process. Used to display progress and errors. The amount of
   * returned errors is limited to the first 10 errors.
   *
   * @param requestData information about which errors of the current deletion process should be shown
   */
  public PollResponseData getPollResponse( PollResponseRequest requestData ) throws ClientMessageException
  {
    boolean done = !UserAccountDeleter.isRunning();
    int deleted = UserAccountDeleter.getDeleted();
    int failed = UserAccountDeleter.getFailed();
    int totalCount = UserAccountDeleter.getToDeleteTotal();

    PollResponseData responseData = new PollResponseData( totalCount, deleted, failed, done );

    // The client sends how many errors it already has, so it only gets new ones.
    int index = requestData.getStartIndex();
    // a copy, because the deletion may add errors meanwhile
    List<Exception> errors = new ArrayList<>( UserAccountDeleter.getErrors() );
    responseData.setErrorCount( errors.size() );
    if( !errors.isEmpty() && errors.size() > index )
    {
      final int maxResponseErrors = 10;

      // Both bounds are capped at 10, so errors beyond the tenth are never sent. For example, with
      // start index 12 and 15 errors, subList(10, 10) is empty.
      int startIndex = Math.min( index, maxResponseErrors );
      int endIndex = Math.min( errors.size(), maxResponseErrors );

      List<Exception> exceptions = errors.subList( startIndex, endIndex );
      List<String> errorList = new ArrayList<>();
      for( Exception ex : exceptions )
      {
        errorList.add( StringFunctions.getUserFriendlyErrorMessage( ex ) );
      }

      // The requested index is echoed back, not the capped startIndex.
      responseData.setStartIndex( index );
      responseData.setErrors( errorList );
    }
    return responseData;
  }

  @Override
  public PollResponseData invoke( PollResponseRequest data ) throws ClientMessageException
  {
    return getPollResponse( data );
  }
}
