/*
 * Deactivates a batch of user accounts synchronously and returns the counts to the client. The
 * batch is either the accounts found by a last-access search over the request's term and time
 * range, or the client's explicit selection. All the work runs inside a privileged account scope.
 * Each account is handled on its own, so one failure only raises the failed count. A failure
 * outside the loop keeps whatever counts had been reached.
 */
package com.inet.maintenance.server.useraccounts;

import com.inet.id.GUID;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.server.useraccounts.data.UserDeactivationRequestData;
import com.inet.maintenance.server.useraccounts.data.UserDeactivationResponseData;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Deactivation of users accounts
 */
public class UserDeactivation {

  /**
   * Deactivates the selected user accounts, or all matching ones if requested. Already inactive accounts are skipped.
   *
   * @param data The user selection data
   * @return the response data
   */
  public static synchronized UserDeactivationResponseData deactivateUsers(UserDeactivationRequestData data) {
    // Only the last exception's text is kept, so later failures overwrite earlier ones.
    String error = null;
    int deactivated = 0;
    int failed = 0;
    int total = 0;
    try (@SuppressWarnings("resource") UserAccountScope scope = UserAccountScope.createPrivileged()) {
      List<GUID> toDeactivate = null;
      if (data.isDeactivateAll()) {
        SearchResult<GUID> searchResult =
            UserCleanupUtils.searchUsersByLastAccess(UserManager.getRecoveryEnabledInstance(), data.getSearchTerm(), data.getFirstTimeStamp(), data.getSecondTimeStamp(), false);
        toDeactivate = searchResult.getEntries().stream().map(SearchResultEntry::getId).collect(Collectors.toList());
      } else {
        toDeactivate = data.getSelectedUsers();
      }

      // The total includes accounts that are already inactive, so with 5 selected and 2 already
      // inactive, the log reads 3 of 5 with no failures.
      total = toDeactivate.size();

      UserManager mgr = UserManager.getRecoveryEnabledInstance();

      InetMaintenanceServerPlugin.LOGGER.info("Start deactivation of user accounts, " + total + " accounts to deactivate.");
      for (int i = 0; i < toDeactivate.size(); i++) {
        GUID user = toDeactivate.get(i);
        try {
          // Already inactive accounts count as neither deactivated nor failed. A null account
          // makes this line throw, and it is then counted as failed.
          if (mgr.getUserAccount(user).isActive()) {
            mgr.setUserAccountInactive(user);
            deactivated++;
          }
        } catch (Exception e) {
          error = e.toString();
          InetMaintenanceServerPlugin.LOGGER.error(e);
          failed++;
        }
      }
      InetMaintenanceServerPlugin.LOGGER.info("Deactivation of user accounts completed. " + deactivated + " of " + total + " deactivated.");
    } catch (Exception e) {
      error = e.toString();
      InetMaintenanceServerPlugin.LOGGER.error(e);
      InetMaintenanceServerPlugin.LOGGER.error("Deactivation of user accounts failed");
    }

    return new UserDeactivationResponseData(total, deactivated, failed, error == null ? List.of() : List.of(error));
  }

}
