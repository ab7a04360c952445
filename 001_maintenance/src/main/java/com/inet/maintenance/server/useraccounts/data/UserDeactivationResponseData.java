/*
 * Result of a deactivation run: how many accounts were to be deactivated, how many were
 * deactivated, how many failed, and the error messages to show. The errors list is kept as given.
 */
package com.inet.maintenance.server.useraccounts.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class UserDeactivationResponseData
{
  private int toDeactivateTotal;

  private int deactivated;

  private int failed;

  private List<String> errors;

  public UserDeactivationResponseData( int toDeactivateTotal, int deactivated, int failed, List<String> errors )
  {
    this.toDeactivateTotal = toDeactivateTotal;
    this.deactivated = deactivated;
    this.failed = failed;
    this.errors = errors;
  }

  public int getToDeactivateTotal()
  {
    return toDeactivateTotal;
  }

  public int getDeactivated()
  {
    return deactivated;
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
