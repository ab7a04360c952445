package com.inet.maintenance.server.useraccounts.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Either selectedUsers or, when editAll is set, the search described by term, timestamps and
 * filter gives the users to edit.
 */
@JsonData
public class MultiEditUsersSaveRequestData
{
  private String clientID;

  private ArrayList<GUID> selectedUsers = new ArrayList<>();

  private long firstTimeStamp = 0L;

  private long secondTimeStamp = 0L;

  private String searchTerm = "";

  private boolean editAll = false;

  private String filter;

  /**
   * Holds the new field values keyed by field key; empty unless the client sends them.
   */
  private Map<String, String> values = new HashMap<>();

  /**
   * @return the clientID
   */
  public String getClientID()
  {
    return clientID;
  }

  /**
   * @return the selectedUsers
   */
  public ArrayList<GUID> getSelectedUsers()
  {
    return selectedUsers;
  }

  /**
   * @return the firstTimeStamp
   */
  public long getFirstTimeStamp()
  {
    return firstTimeStamp;
  }

  /**
   * @return the secondTimeStamp
   */
  public long getSecondTimeStamp()
  {
    return secondTimeStamp;
  }

  /**
   * @return the searchTerm
   */
  public String getSearchTerm()
  {
    return searchTerm;
  }

  /**
   * @return the editAll
   */
  public boolean isEditAll()
  {
    return editAll;
  }

  /**
   * @return the values
   */
  public Map<String, String> getValues()
  {
    return values;
  }

  /**
   * @return the filter
   */
  public String getFilter()
  {
    return filter;
  }
}
