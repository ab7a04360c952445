/*
 * Initial data for user cleanup. It carries the Ranges from UserCleanupUtils, whether a deletion
 * is already running and the filter descriptions to choose from. Only the ranges have a getter.
 */
package com.inet.maintenance.server.useraccounts.data;

import com.inet.annotations.JsonData;
import com.inet.maintenance.server.useraccounts.UserCleanupUtils;

import java.util.List;

@JsonData
public class UserCleanupInitResponseData
{
  private UserCleanupUtils.Ranges ranges;

  private boolean deletionAlreadyRunning;

  private List<UserOrGroupFilterDescription> filterDescriptions;

  public UserCleanupInitResponseData( UserCleanupUtils.Ranges ranges, boolean deletionAlreadyRunning, List<UserOrGroupFilterDescription> filterDescriptions )
  {
    this.ranges = ranges;
    this.deletionAlreadyRunning = deletionAlreadyRunning;
    this.filterDescriptions = filterDescriptions;
  }

  public UserCleanupUtils.Ranges getRanges()
  {
    return ranges;
  }
}
