package com.inet.maintenance.server.useraccounts.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Progress report for a running deletion; errors are only sent when set.
 */
@JsonData
public class PollResponseData
{
  private int toDeleteTotal;

  private int deleted;

  private int failed;

  private int errorCount;

  private List<String> errors;

  /**
   * Index of the first error in this reply, so the client only asks for newer errors.
   */
  private int startIndex;

  private boolean done;

  public PollResponseData( int toDeleteTotal, int deleted, int failed, boolean done )
  {
    this.toDeleteTotal = toDeleteTotal;
    this.deleted = deleted;
    this.failed = failed;
    this.done = done;
  }

  /**
   * Set the errors
   *
   * @param errors a List of Strings containing error messages
   */
  public void setErrors( List<String> errors )
  {
    this.errors = errors;
  }

  /**
   * Set the number of all errors of the deletion
   *
   * @param errorCount the number of errors
   */
  public void setErrorCount( int errorCount )
  {
    this.errorCount = errorCount;
  }

  /**
   * Set the startIndex
   *
   * @param startIndex the start index
   */
  public void setStartIndex( int startIndex )
  {
    this.startIndex = startIndex;
  }
}
