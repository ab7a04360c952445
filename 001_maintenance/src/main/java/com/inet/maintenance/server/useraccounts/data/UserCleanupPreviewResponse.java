/*
 * Response holding one block of preview users together with the previewCounter and reset flag
 * echoed to the client, plus maxCount and displayedCount.
 */
package com.inet.maintenance.server.useraccounts.data;

import com.inet.annotations.JsonData;
import com.inet.maintenance.api.usercleanup.User;

import java.util.List;

@JsonData
public class UserCleanupPreviewResponse
{
  private List<User> users = null;

  private int previewCounter = 0;

  private boolean reset = false;

  private int maxCount = 0;

  private int displayedCount = 0;

  /**
   * The arguments take reset before previewCounter, unlike the field order. maxCount and
   * displayedCount are both ints, so swapping them still compiles.
   */
  public UserCleanupPreviewResponse( List<User> users, boolean reset, int previewCounter, int maxCount, int displayedCount )
  {
    this.users = users;
    this.reset = reset;
    this.previewCounter = previewCounter;
    this.maxCount = maxCount;
    this.displayedCount = displayedCount;
  }

  public List<User> getUsers()
  {
    return users;
  }

  public int getPreviewCounter()
  {
    return previewCounter;
  }

  public boolean isReset()
  {
    return reset;
  }

  public int getMaxCount()
  {
    return maxCount;
  }

  public int getDisplayedCount()
  {
    return displayedCount;
  }

}
