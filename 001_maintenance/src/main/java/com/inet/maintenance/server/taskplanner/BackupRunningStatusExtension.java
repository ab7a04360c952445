package com.inet.maintenance.server.taskplanner;

import com.inet.annotations.JsonData;
import com.inet.maintenance.api.backup.BackupRunningStatus;

import java.util.HashMap;

/**
 * An extension of {@link BackupRunningStatus} that handles the automatic progress update and base methods that notifies
 * the
 * {@link BackupRunJob}.
 */
@JsonData
final class BackupRunningStatusExtension extends BackupRunningStatus
{
  private transient BackupRunJob backupJob;

  /**
   * Shared lock with the job; the thread waiting for the backup to finish waits on this object.
   */
  private transient Object backupMonitor;

  /**
   * Keeps an initial setRunning(false) from signalling completion before the backup has started.
   */
  private transient boolean wasRunning = false;

  BackupRunningStatusExtension( BackupRunJob backupJob, Object backupMonitor )
  {
    this.backupJob = backupJob;
    this.backupMonitor = backupMonitor;
  }

  @Override
  public void setWaiting( boolean waiting )
  {
    // State changes happen under the monitor so the waiting job sees them consistently.
    synchronized( backupMonitor )
    {
      super.setWaiting(waiting);
      // the stop of waiting does not imply that we start running
    }
  }

  @Override
  public void setRunning( boolean running )
  {
    synchronized( backupMonitor )
    {
      super.setRunning( running );
      if( running )
      {
        wasRunning = true;
      }
      else if( wasRunning )
      {
        // notify that we are finished
        backupMonitor.notifyAll();
      }
    }
  }

  @Override
  public void addTaskProgress( String taskKey, int percent )
  {
    // Every progress change is forwarded to the job so the task planner progress follows it.
    super.addTaskProgress( taskKey, percent );
    backupJob.updateProgress();
  }

  @Override
  public void setTaskProgress( HashMap<String, Integer> taskToProgressMap )
  {
    super.setTaskProgress( taskToProgressMap );
    backupJob.updateProgress();
  }
}
