package com.inet.maintenance.server.loginmodification.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

/**
 * Response data of a Login Modification task: the preview of a task or the summary of its execution.
 */
@JsonData
public class LoginModificationResultResponseData
{

  /**
   * The key of the task that gave this result; null when the task did not set it.
   */
  private String key;

  /**
   * The localized lines shown to the user.
   */
  private List<String> result;

  /**
   * Changed entries of the client's domain list: key = domain in upper case, display = "name (count)";
   * an empty display removes the entry.
   */
  private LocalizedKey[] modifiedEntrys;

  /**
   * Creates an empty result.
   */
  public LoginModificationResultResponseData()
  {
    //for JsonData
  }

  /**
   * Sets the key of the task that gave this result.
   *
   * @param key the unique key of the task
   */
  public void setKey( String key )
  {
    // The key is null until this setter is called.
    this.key = key;
  }

  /**
   * Sets the localized lines shown to the user.
   *
   * @param result the lines
   */
  public void setResult( List<String> result )
  {
    // Stores the list itself; later changes to the caller's list show in this data.
    this.result = result;
  }

  /**
   * Sets the changed entries of the domain list.
   *
   * @param modifiedEntrys the changed entries
   */
  public void setModifiedEntrys( LocalizedKey[] modifiedEntrys )
  {
    // Stores the array itself, without a copy; later changes to it show in this data.
    this.modifiedEntrys = modifiedEntrys;
  }
}
