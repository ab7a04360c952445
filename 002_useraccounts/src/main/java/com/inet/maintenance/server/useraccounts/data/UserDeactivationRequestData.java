package com.inet.maintenance.server.useraccounts.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.ArrayList;

/**
 * Data necessary to deactivate several users in the client
 */
@JsonData
public class UserDeactivationRequestData {

  /**
   * This list is used only when deactivateAll is false; otherwise the search fields below select
   * the accounts.
   */
  private ArrayList<GUID> selectedUsers = new ArrayList<>();

  private boolean deactivateAll = false;

  /**
   * These are last-access bounds, both included. The default 0 to 0 matches only accounts whose
   * last access is 0.
   */
  private long firstTimeStamp = 0;

  private long secondTimeStamp = 0;

  /**
   * The search term has no setter, so outside deserialization it stays empty.
   */
  private String searchTerm = "";

  /**
   * @return the firstTimeStamp
   */
  public long getFirstTimeStamp() {
    return firstTimeStamp;
  }

  /**
   * @return the secondTimeStamp
   */
  public long getSecondTimeStamp() {
    return secondTimeStamp;
  }

  /**
   * @return the searchTerm
   */
  public String getSearchTerm() {
    return searchTerm;
  }

  /**
   * @return list of selected user accounts (GUID)
   */
  public ArrayList<GUID> getSelectedUsers() {
    return selectedUsers;
  }

  /**
   * @return <code>true</code> if all user accounts matching the search should be deactivated
   */
  public boolean isDeactivateAll() {
    return deactivateAll;
  }

  /**
   * @param deactivateAll whether all user accounts matching the search should be deactivated
   */
  public void setDeactivateAll(boolean deactivateAll) {
    this.deactivateAll = deactivateAll;
  }

  /**
   * @param firstTimeStamp the firstTimeStamp
   */
  public void setFirstTimeStamp(long firstTimeStamp) {
    this.firstTimeStamp = firstTimeStamp;
  }

  /**
   * @param secondTimeStamp the secondTimeStamp
   */
  public void setSecondTimeStamp(long secondTimeStamp) {
    this.secondTimeStamp = secondTimeStamp;
  }

}
