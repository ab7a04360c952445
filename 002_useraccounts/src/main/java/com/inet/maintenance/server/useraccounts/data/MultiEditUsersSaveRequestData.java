package com.inet.maintenance.server.useraccounts.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.Map;

/**
 * The client data needed for requesting to modify a set of users in the client
 */
@JsonData
public class MultiEditUsersSaveRequestData {

  private String clientID;

  /**
   * This list is used only when editAll is false; otherwise the time range and search term select
   * the accounts.
   */
  private ArrayList<GUID> selectedUsers = new ArrayList<>();

  /**
   * The time stamps bound the last-access range, with both limits included.
   */
  private long firstTimeStamp = 0;

  private long secondTimeStamp = 0;

  /**
   * An empty term means no text restriction is set by default.
   */
  private String searchTerm = "";

  private boolean editAll = false;

  /**
   * Keys are field IDs and entries are the new values. This field is null unless the client sends
   * it.
   */
  private Map<String, String> values;

  /**
   * @return the clientID
   */
  public String getClientID() {
    return clientID;
  }

  /**
   * @return the list of selected user accounts (GUIDs)
   */
  public ArrayList<GUID> getSelectedUsers() {
    return selectedUsers;
  }

  /**
   * @return the Min date to take into account in the search.
   */
  public long getFirstTimeStamp() {
    return firstTimeStamp;
  }

  /**
   * @return the Max date to take into account in the the search.
   */
  public long getSecondTimeStamp() {
    return secondTimeStamp;
  }

  /**
   * @return the search term for user accounts
   */
  public String getSearchTerm() {
    return searchTerm;
  }

  /**
   * @return <code>true</code> if the action should be performed for all (selected ranges and search) users, <code>false</code>
   *         if the action should be performed only for the selected users.
   */
  public boolean isEditAll() {
    return editAll;
  }

  /**
   * The value for multi edit mapped by id of the field
   *
   * @return map
   */
  public Map<String, String> getValues() {
    return values;
  }

}
