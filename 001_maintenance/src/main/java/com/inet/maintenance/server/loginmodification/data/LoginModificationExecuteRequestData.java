package com.inet.maintenance.server.loginmodification.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * Data that is sent from the client to run a specific Login Modification task at the server.
 *
 */
@JsonData
public class LoginModificationExecuteRequestData
{

  /**
   * Matched with equals against LoginModificationTask.getKey(); a null key finds no task.
   */
  private String key;

  /**
   * Passed unchanged to LoginModificationTask.execute.
   */
  private HashMap<String, String> params;

  @SuppressWarnings("unused") // needed by Json
  private LoginModificationExecuteRequestData()
  {
    //for JsonData
  }

  /**
   * The unique key identifying the LoginModificationTask.
   */
  public String getKey()
  {
    return key;
  }

  /**
   * Map containing all values as set by the user on the UI.
   */
  public HashMap<String, String> getParams()
  {
    return params;
  }

}
