/*
 * Result built by UserAccountReactivator. It holds the total accounts in the run, how many were
 * reactivated, how many failed, and at most 11 error messages. After a finished loop, reactivated
 * plus failed equals the total.
 */
package com.inet.maintenance.server.useraccounts.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class UserReactivationResponseData
{
  private int toReactivateTotal;

  private int reactivated;

  private int failed;

  private List<String> errors;

  public UserReactivationResponseData( int toReactivateTotal, int reactivated, int failed, List<String> errors )
  {
    this.toReactivateTotal = toReactivateTotal;
    this.reactivated = reactivated;
    this.failed = failed;
    this.errors = errors;
  }

  public int getToReactivateTotal()
  {
    return toReactivateTotal;
  }

  public int getReactivated()
  {
    return reactivated;
  }

  public int getFailed()
  {
    return failed;
  }

  public List<String> getErrors()
  {
    return errors;
  }
}
