package com.inet.maintenance.server.loginmodification.api;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.server.loginmodification.data.LoginModificationResultResponseData;

import java.util.HashMap;

/**
 * Extension point for Maintenance plugin to execute tasks for modifying login accounts.
 *
 */
public interface LoginModificationTask
{
  /**
   * Method is invoked from the client to start login modification synchronously.
   *
   * @param params A key/values map containing all keys and values as created by the parameter editors for that task.
   * @return a response data with a possible summary of the running job.
   * @throws ClientMessageException if checks and etc. failed
   */
  LoginModificationResultResponseData execute( HashMap<String, String> params ) throws ClientMessageException;

  /**
   * Method is invoked from the client to fetch the result of the login modification task so far.
   *
   * @param params A key/values map containing all keys and values as created by the parameter editors for that task.
   * @return the result so far for that task
   * @throws ClientMessageException if checks and etc. failed
   */
  LoginModificationResultResponseData fetchResult( HashMap<String, String> params ) throws ClientMessageException;

  /**
   * The unique key for that task. It is used to identify the task on the server.
   *
   * @return the unique key
   */
  String getKey();

  /**
   * The translated title for that task used within the client.
   *
   * @return the title
   */
  String getTitle();

  /**
   * The translated description for that task used within the client. Will be displayed in the section body content.
   *
   * @return a description or null if no description present.
   */
  String getDescription();

  /**
   * Priority of the task. Used to sort the task entries: highest numbers will show up at the end!
   *
   * @return the priority
   */
  int getPriority();

}
