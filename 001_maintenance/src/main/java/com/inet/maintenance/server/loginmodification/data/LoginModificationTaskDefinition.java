package com.inet.maintenance.server.loginmodification.data;

import com.inet.annotations.JsonData;
import com.inet.maintenance.server.loginmodification.api.LoginModificationTaskParameter;

/**
 * Definition of one Login Modification task as the client shows it.
 */
@JsonData
public class LoginModificationTaskDefinition
{

  /**
   * The unique key of the task, sent back by the client to run it.
   */
  private String key;

  /**
   * The translated title.
   */
  private String title;

  /**
   * The translated description; may be null.
   */
  private String description;

  /**
   * The parameter the user chooses a value of.
   */
  private LoginModificationTaskParameter parameter;

  /**
   * Creates an empty definition.
   */
  public LoginModificationTaskDefinition()
  {
    //for JsonData
  }

  /**
   * Sets the unique key of the task.
   *
   * @param key the key
   */
  public void setKey( String key )
  {
    // There are no getters, so these values are read only when the object is turned into JSON. The
    // field names are therefore the keys the client sees.
    this.key = key;
  }

  /**
   * Sets the translated title.
   *
   * @param title the title
   */
  public void setTitle( String title )
  {
    this.title = title;
  }

  /**
   * Sets the translated description.
   *
   * @param description the description or null
   */
  public void setDescription( String description )
  {
    // A null description is kept as null and is not replaced by an empty text.
    this.description = description;
  }

  /**
   * Sets the parameter of the task.
   *
   * @param parameter the parameter
   */
  public void setParameter( LoginModificationTaskParameter parameter )
  {
    this.parameter = parameter;
  }
}
