package com.inet.maintenance.server.loginmodification.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.server.loginmodification.api.LoginModificationTask;
import com.inet.maintenance.server.loginmodification.data.LoginModificationExecuteRequestData;
import com.inet.maintenance.server.loginmodification.data.LoginModificationResultResponseData;
import com.inet.plugin.ServerPluginManager;

import java.util.List;

/**
 * Execute the LoginModificationTask with the given key.
 *
 */
public class LoginModificationExecuteHandler extends MaintenanceHandler<LoginModificationExecuteRequestData, LoginModificationResultResponseData>
{
  public String getMethodName()
  {
    return "maintenance_loginmodification_execute";
  }

  /**
   * Executes the login modification task.
   *
   * @param data the request data with the key of the task and its parameters
   * @return the response of the task
   * @throws ClientMessageException if execution failed
   */
  public LoginModificationResultResponseData execute( LoginModificationExecuteRequestData data ) throws ClientMessageException
  {
    InetMaintenanceServerPlugin.LOGGER.debug("LoginModificationExecuteHandler invoke called");

    try
    {
      // search and execute one task
      List<LoginModificationTask> allTasks = ServerPluginManager.getInstance().get(LoginModificationTask.class);
      for( LoginModificationTask task : allTasks )
      {
        // The first task whose key matches wins, so duplicate keys shadow later tasks.
        if( task.getKey().equals(data.getKey()) )
        {
          return task.execute(data.getParams());
        }

      }
    }
    catch( ClientMessageException e )
    {
      throw e;
    }
    catch( RuntimeException e )
    {
      InetMaintenanceServerPlugin.LOGGER.error(e);
      throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(e));
    }
    // Reached when no registered task has the requested key.
    throw new ClientMessageException(InetMaintenanceServerPlugin.MSG.getMsg("loginmodification.error.tasknotfound"));
  }

  @Override
  public LoginModificationResultResponseData invoke( LoginModificationExecuteRequestData data ) throws ClientMessageException
  {
    return execute( data );
  }

}
