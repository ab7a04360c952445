package com.inet.maintenance.server.loginmodification.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Response data for initializing Login Modification.
 *
 */
@JsonData
public class LoginModificationInitResponseData
{

  /**
   * Serialized for the client; stays null until setTasks is called.
   */
  private List<LoginModificationTaskDefinition> taskDefinitions;

  /**
   * Sets the task definitions.
   *
   * @param tasks the definitions of all tasks
   */
  public void setTasks( List<LoginModificationTaskDefinition> tasks )
  {
    this.taskDefinitions = tasks;
  }

}
