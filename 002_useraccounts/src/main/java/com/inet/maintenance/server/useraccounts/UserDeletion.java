package com.inet.maintenance.server.useraccounts;

import com.inet.id.GUID;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.server.useraccounts.data.UserCleanupDeleteRequestData;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.ThreadPool;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Deletion of users accounts
 */
public class UserDeletion {
  /**
   * This holds the most recently started task. The static counters below describe only that run
   * and are overwritten by the next one.
   */
  private static ThreadPool.Work<?> task = null;

  private static List<Exception> errors = Collections.synchronizedList(new ArrayList<>());

  private static int deleted;

  private static int failed;

  private static int toDeleteTotal;

  /**
   * Starts the deletion of the selected user accounts, or all matching ones if requested, in a background thread.
   *
   * @param userSelectionData The user selection data
   * @return true if deletion has started otherwise false.
   */
  public static synchronized boolean deleteUsers(UserCleanupDeleteRequestData userSelectionData) {
    // Only one deletion may run at a time. The check and the start happen under the class lock, so
    // two concurrent calls cannot both start a task.
    if (isRunning()) {
      return false;
    }
    Runnable r = () -> {
      Thread.currentThread().setName("Maintenance - User Account deletion");
      // The results are reset inside the background thread, so until it runs, the getters still
      // report the previous run.
      errors = Collections.synchronizedList(new ArrayList<>());
      deleted = 0;
      failed = 0;
      toDeleteTotal = 0;
      try (@SuppressWarnings("resource") UserAccountScope scope = UserAccountScope.createPrivileged()) {
        List<GUID> toDelete = null;
        if (userSelectionData.isDeleteAll()) {
          // Locked accounts are always excluded when every matching account is selected.
          SearchResult<GUID> searchResult = UserCleanupUtils.searchUsersByLastAccess(UserManager.getRecoveryEnabledInstance(), userSelectionData.getSearchTerm(),
                                                                         userSelectionData.getFirstTimeStamp(), userSelectionData.getSecondTimeStamp(), false);
          toDelete = searchResult.getEntries().stream().map(SearchResultEntry::getId).collect(Collectors.toList());
        } else {
          toDelete = userSelectionData.getSelectedUsers();
        }

        toDeleteTotal = toDelete.size();

        UserManager mgr = UserManager.getRecoveryEnabledInstance();

        InetMaintenanceServerPlugin.LOGGER.info("Start deletion of user accounts, " + toDeleteTotal + " accounts to delete.");
        for (int i = 0; i < toDelete.size(); i++) {
          GUID user = toDelete.get(i);
          try {
            mgr.deleteUserAccount(user);
            deleted++;
          } catch (Exception e) {
            InetMaintenanceServerPlugin.LOGGER.error(e);
            errors.add(e);
            failed++;
          }
        }
        InetMaintenanceServerPlugin.LOGGER.info("Deletion of user accounts completed");
      } catch (Exception e) {
        errors.add(e);
        InetMaintenanceServerPlugin.LOGGER.error(e);
        InetMaintenanceServerPlugin.LOGGER.error("Deletion of user accounts failed");
      }

    };

    task = ThreadPool.DEFAULT.startSubThread(r, new BaseRunnableSession());
    return true;
  }

  /**
   * Checks if a deletion task is running
   * 
   * @return true, if deletion task is running otherwise false
   */
  public static synchronized boolean isRunning() {
    return task != null && !task.isDown();
  }

  /**
   * Returns the error list of the last deletion task
   * 
   * @return the error list
   */
  public static List<Exception> getDeletionErrors() {
    // a copy, because the running task may still add errors
    return new ArrayList<>(errors);
  }

  /**
   * Returns the number of user profiles that were deleted in the last deletion task
   * 
   * @return the deleted
   */
  public static int getDeleted() {
    // These getters read without synchronization while the task is running, so the values are a
    // snapshot that may lag behind the task.
    return deleted;
  }

  /**
   * Returns the number of failed deletions of the last deletion task
   * 
   * @return the failed
   */
  public static int getFailed() {
    return failed;
  }

  /**
   * Returns the number of user profiles that were selected for deletion
   * 
   * @return the toDeleteTotal
   */
  public static int getToDeleteTotal() {
    return toDeleteTotal;
  }

}
