package com.inet.maintenance.server.useraccounts.data;

import com.inet.annotations.JsonData;

/**
 * The result for sending the client information of user accounts to deactivate
 */
@JsonData
public class UserDeactivationResponseData {

  /**
   * Accounts that were already inactive count toward the total but toward neither deactivated nor
   * failed, so the three numbers need not add up.
   */
  private int toDeactivateTotal;

  private int deactivated;

  private int failed;

  /**
   * This is the text of the last exception only, or null when nothing failed.
   */
  private String error;

  /**
   * Creates a new ResponseData
   *
   * @param toDeactivateTotal the number of user profiles that were selected for the deactivation
   * @param deactivated - The number of user profiles that were deactivated
   * @param failed - The number of failed deactivations
   * @param error - error
   */
  public UserDeactivationResponseData(int toDeactivateTotal, int deactivated, int failed, String error) {
    this.toDeactivateTotal = toDeactivateTotal;
    this.deactivated = deactivated;
    this.failed = failed;
    this.error = error;
  }

  /**
   * Returns the number of user profiles that were selected for the deactivation
   *
   * @return toDeactivateTotal the number of user profiles that were selected for the deactivation
   */
  public int getToDeactivateTotal() {
    return toDeactivateTotal;
  }

  /**
   * @return the number of user profiles that were deactivated
   */
  public int getDeactivated() {
    return deactivated;
  }

  /**
   * @return the number of failed deactivations
   */
  public int getFailed() {
    return failed;
  }

  /**
   * @return an string with error info.
   */
  public String getError() {
    return error;
  }

}
