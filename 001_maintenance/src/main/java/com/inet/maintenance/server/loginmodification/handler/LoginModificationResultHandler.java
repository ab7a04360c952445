package com.inet.maintenance.server.loginmodification.handler;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.server.loginmodification.api.LoginModificationTask;
import com.inet.maintenance.server.loginmodification.data.LoginModificationResultRequestData;
import com.inet.maintenance.server.loginmodification.data.LoginModificationResultResponseData;
import com.inet.plugin.ServerPluginManager;

import java.util.List;

/**
 * Gives a result so far to the client for the LoginModificationTask with the given key.
 *
 */
public class LoginModificationResultHandler extends MaintenanceHandler<LoginModificationResultRequestData, LoginModificationResultResponseData>
{

  /**
   * Gives a result so far to the client for the LoginModificationTask with the given key.
   *
   * @param data the request data containing the LoginModificationTask
   * @return The result so far for that task
   * @throws ClientMessageException if getResult failed
   */
  public LoginModificationResultResponseData getResult( LoginModificationResultRequestData data ) throws ClientMessageException
  {
    InetMaintenanceServerPlugin.LOGGER.debug("LoginModificationResultHandler invoke called");

    try
    {
      List<LoginModificationTask> allTasks = ServerPluginManager.getInstance().get(LoginModificationTask.class);
      for( LoginModificationTask task : allTasks )
      {
        if( task.getKey().equals(data.getKey()) )
        {
          return task.fetchResult(data.getParams());
        }

      }
    }
    catch( Exception e )
    {
      if( e instanceof ClientMessageException )
      {
        // Client messages pass through unchanged; any other checked or runtime exception is logged
        // and wrapped with its raw message.
        throw (ClientMessageException)e;
      }
      InetMaintenanceServerPlugin.LOGGER.error(e);
      throw new ClientMessageException(e.getMessage());
    }

    // Reached when no registered task has the requested key.
    throw new ClientMessageException(InetMaintenanceServerPlugin.MSG.getMsg("loginmodification.error.tasknotfound"));
  }

  public String getMethodName()
  {
    return "maintenance_loginmodification_result";
  }

  @Override
  public LoginModificationResultResponseData invoke( LoginModificationResultRequestData data ) throws ClientMessageException
  {
    return getResult( data );
  }

}
