package com.inet.maintenance.server.loginmodification.api;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.ArrayList;

/**
 * AbstractParameter definition that enables retrieving a list of name data from the client for further processing.
 *
 */
@JsonData
public class LoginModificationTaskParameter
{
  /**
   * Serves as both the parameter key and the editor title; its key is "existingDomain" when built
   * by the init handler.
   */
  private LocalizedKey key;

  /**
   * Every task definition in one init response shares the same list instance.
   */
  private ArrayList<LocalizedKey> values;

  @SuppressWarnings("unused")
  private LoginModificationTaskParameter()
  {
    //for JsonData
  }

  /**
   * Creates a parameter with a key and the selectable values.
   *
   * @param key the key and title of the parameter
   * @param values the selectable values
   */
  public LoginModificationTaskParameter( LocalizedKey key, ArrayList<LocalizedKey> values )
  {
    this.key = key;
    this.values = values;
  }

}
