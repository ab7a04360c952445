package com.inet.maintenance.server.loginmodification.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * Data that is sent from the client to get the result from a specific Login Modification task at the server.
 *
 */
@JsonData
public class LoginModificationResultRequestData
{

  /**
   * Matched with equals against LoginModificationTask.getKey(); a null key finds no task.
   */
  private String key;

  /**
   * Passed unchanged to LoginModificationTask.fetchResult.
   */
  private HashMap<String, String> params;

  @SuppressWarnings("unused") // needed by Json
  private LoginModificationResultRequestData()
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
   * 
   * A key/values map containing all keys and values as created by the parameter editors for that task.
   */
  public HashMap<String, String> getParams()
  {
    return params;
  }

}
