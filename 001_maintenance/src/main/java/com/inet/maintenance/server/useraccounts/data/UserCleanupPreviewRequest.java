/*
 * Request for one preview block of user cleanup. Search term, timestamps and filter name select
 * the users, offset and blockSize mark the block, and previewCounter and reset are passed along.
 * Every field defaults to zero, empty or false except filter, which is null.
 */
package com.inet.maintenance.server.useraccounts.data;

import com.inet.annotations.JsonData;

@JsonData
public class UserCleanupPreviewRequest
{
  private long firstTimeStamp = 0l;

  private long secondTimeStamp = 0l;

  private String searchTerm = "";

  private int offset = 0;

  private int blockSize = 0;

  private int previewCounter = 0;

  private String filter;

  private boolean reset = false;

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

  public int getOffset()
  {
    return offset;
  }

  public int getBlockSize()
  {
    return blockSize;
  }

  public int getPreviewCounter()
  {
    return previewCounter;
  }

  public boolean isReset()
  {
    return reset;
  }

  public String getFilter()
  {
    return filter;
  }
}
