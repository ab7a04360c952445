package com.inet.maintenance.server.useraccounts.data;

import com.inet.annotations.JsonData;

/**
 * Message type for the PollResponse Message
 */
@JsonData
public class PollResponseRequest
{
  /**
   * Package-private, so it is only filled in through JSON mapping.
   */
  int startIndex;

  public int getStartIndex()
  {
    return startIndex;
  }
}
