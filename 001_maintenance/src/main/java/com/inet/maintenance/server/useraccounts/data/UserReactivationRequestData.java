/*
 * Request read by UserAccountReactivator.reactivateUserAccounts. When reactivateAll is true, the
 * search term, timestamps and filter name drive a last-access search. Otherwise selectedUsers is
 * used directly.
 */
package com.inet.maintenance.server.useraccounts.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.ArrayList;

@JsonData
public class UserReactivationRequestData
{
  /**
   * Defaults are an empty selection, reactivateAll false, both timestamps zero and an empty search
   * term. filter stays null unless it is sent or set.
   */
  private ArrayList<GUID> selectedUsers = new ArrayList<>();

  /**
   * When this is true, selectedUsers is ignored. When it is false, the search term, timestamps and
   * filter are ignored.
   */
  private boolean reactivateAll = false;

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

  public boolean isReactivateAll()
  {
    return reactivateAll;
  }

  /**
   * Set reactivateAll
   *
   * @param reactivateAll boolean
   */
  public void setReactivateAll( boolean reactivateAll )
  {
    this.reactivateAll = reactivateAll;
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
