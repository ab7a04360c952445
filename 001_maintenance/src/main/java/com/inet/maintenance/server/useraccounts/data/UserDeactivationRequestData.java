/*
 * Request body for deactivating user accounts. It names either the GUIDs in selectedUsers or, when
 * deactivateAll is set, the users found by a search term, two timestamps and an optional filter
 * name.
 */
package com.inet.maintenance.server.useraccounts.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.ArrayList;

@JsonData
public class UserDeactivationRequestData
{

  /**
   * Defaults are an empty selection, deactivateAll false, both timestamps zero and an empty search
   * term, so those getters never return null. Only filter starts as null.
   */
  private ArrayList<GUID> selectedUsers = new ArrayList<>();

  private boolean deactivateAll = false;

  private long firstTimeStamp = 0;

  private long secondTimeStamp = 0;

  private String searchTerm = "";

  private String filter;

  public long getFirstTimeStamp()
  {
    return firstTimeStamp;
  }

  public long getSecondTimeStamp()
  {
    return secondTimeStamp;
  }

  public String getSearchTerm()
  {
    return searchTerm;
  }

  public ArrayList<GUID> getSelectedUsers()
  {
    return selectedUsers;
  }

  public boolean isDeactivateAll()
  {
    return deactivateAll;
  }

  /**
   * Set deactivateAll
   *
   * @param deactivateAll boolean
   */
  public void setDeactivateAll( boolean deactivateAll )
  {
    this.deactivateAll = deactivateAll;
  }

  /**
   * Set firstTimeStamp
   *
   * @param firstTimeStamp the firstTimeStamp
   */
  public void setFirstTimeStamp( long firstTimeStamp )
  {
    this.firstTimeStamp = firstTimeStamp;
  }

  /**
   * Set secondTimeStamp
   *
   * @param secondTimeStamp the secondTimeStamp
   */
  public void setSecondTimeStamp( long secondTimeStamp )
  {
    this.secondTimeStamp = secondTimeStamp;
  }

  /**
   * @return the filter
   */
  public String getFilter()
  {
    return filter;
  }

  /**
   * @param filter the filter to set
   */
  public void setFilter( String filter )
  {
    this.filter = filter;
  }
}
