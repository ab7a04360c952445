/*
 * Request body for deleting user accounts. It names either the GUIDs in selectedUsers or, when
 * deleteAll is set, the users found by a search term, two timestamps and an optional filter name.
 * The setters let server code change deleteAll, the timestamps and the filter after the request
 * arrives.
 */
package com.inet.maintenance.server.useraccounts.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.ArrayList;

@JsonData
public class UserCleanupDeleteRequestData
{
  /**
   * Defaults are an empty selection, deleteAll false, both timestamps zero and an empty search
   * term, so those getters never return null. Only filter defaults to null.
   */
  private ArrayList<GUID> selectedUsers = new ArrayList<>();

  private boolean deleteAll = false;

  private long firstTimeStamp = 0l;

  private long secondTimeStamp = 0l;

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

  public boolean isDeleteAll()
  {
    return deleteAll;
  }

  /**
   * Set deleteAll
   *
   * @param deleteAll boolean
   */
  public void setDeleteAll( boolean deleteAll )
  {
    this.deleteAll = deleteAll;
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
