/*
 * Describes one user-or-group filter a client can pick: its display name, filter key and priority.
 * Only priority has a getter.
 */
package com.inet.maintenance.server.useraccounts.data;

import com.inet.annotations.JsonData;

@JsonData
public class UserOrGroupFilterDescription
{
  private String displayname;

  private String filterkey;

  private int priority;

  public UserOrGroupFilterDescription( String displayName, String filterKey, int priority )
  {
    this.displayname = displayName;
    this.filterkey = filterKey;
    this.priority = priority;
  }

  public int getPriority()
  {
    return priority;
  }
}
