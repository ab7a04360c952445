/*
 * Runs one backup for the definition whose id was given, blocks until the backup runner finishes
 * it, and turns the outcome into a text report plus a file result. `run()` builds a `BackupJob`,
 * stores it in `backupJob` and hands it to `BackupRunner`. It then waits on `backupMonitor`, which
 * is also passed to the job's `BackupRunningStatusExtension`, until the status is neither running
 * nor waiting. `stopRequested()` uses the same field and monitor to pull the job and wake the
 * waiting thread. `hasErrors` is set in `run()` and read later by `evaluateCondition()`.
 */
package com.inet.maintenance.server.taskplanner;

import com.inet.http.servlet.ClientLocale;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.backup.runner.BackupRunner;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.StringTextResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

/**
 * Job Entry, which runs a backup with a specified {@link BackupDefinition}.
 */
public class BackupRunJob extends Job {

    /**
     * Id of the `BackupDefinition` to run; `run()` matches it against the stored definitions.
     */
    private UUID                 definitionId;

    /**
     * Lock and wait/notify object shared by `run()`, `stopRequested()` and the running status
     * extension created in `run()`.
     */
    private final Object         backupMonitor = new Object();

    /**
     * Stays null until `run()` finds the definition, so `updateProgress()` and `stopRequested()`
     * do nothing before that.
     */
    private BackupJob            backupJob;

    /**
     * Set to true only when the finished backup reported task errors; the error-handling condition
     * reads it.
     */
    private boolean              hasErrors     = false;

    /**
     * Constructor of {@link BackupRunJob} with the given UUID of the @see
     * {@link BackupDefinition}.
     * 
     * @param condition {@link ConditionDefinition}
     * @param definitionId the UUID
     */
    public BackupRunJob( ConditionDefinition condition, UUID definitionId )
    {
        super( condition );
        this.definitionId = definitionId;
    }

    /**
     * compute job progress from {@link BackupRunningStatusExtension}
     */
    void updateProgress()
    {
        // Before `run()` has built a job there is no progress to compute.
        if( backupJob == null )
        {
            return;
        }
        long progress = 0;
        // Progress is the plain average over all task keys, and a task without an entry counts as
        // 0. For example, keys a, b and c with progress 100, 50 and none give 150 / 3 = 50.
        int taskKeysCount = backupJob.getTaskKeys().size();
        for( String key : backupJob.getTaskKeys() )
        {
            if( backupJob.getRunningStatus().getTaskProgress() == null )
            {
                continue;
            }
            Integer taskProgress = backupJob.getRunningStatus().getTaskProgress().get( key );
            if( taskProgress != null )
            {
                progress += taskProgress;
            }
        }
        setProgress( (int)( progress / taskKeysCount ) );

    }

    @Override
    protected JobResultContainer run()
    {
        // Progress is set to 100 on every exit path below, including the exceptions.
        setProgress( 0 );
        // Without a backup folder the job fails before any definition is looked up.
        if( new BackupSettings().getBackupFolder() == null )
        {
            setProgress( 100 );
            throw new IllegalArgumentException(
                    InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.foldernotfound" ) );
        }
        List<BackupDefinition> backupDefinitions = BackupSettings.backupDefinitions();
        for( BackupDefinition def : backupDefinitions )
        {
            // Only the first definition with a matching id is run, because the loop body always
            // returns.
            if( !def.getId().equals( definitionId ) )
            {
                continue;
            }
            Map<String, Object> properties = new HashMap<>();
            properties.put( "backup.name", def.getName() );

            BackupJob definitionBasedBackupJob = new BackupJob();
            ApplicationDescription appDesc =
                    ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
            definitionBasedBackupJob
                    .setAppNameAndVersion( (appDesc.getApplicationName() + " " + appDesc.getVersion().getMajor() + "."
                            + appDesc.getVersion().getMinor()) );
            definitionBasedBackupJob.setCreated( System.currentTimeMillis() );
            definitionBasedBackupJob.setJobId( UUID.randomUUID() );
            definitionBasedBackupJob.setContentInformation( new BackupContentInformation() );
            definitionBasedBackupJob.setDefinitionId( def.getId() );
            definitionBasedBackupJob.setName( def.getName() );
            // The status extension gets this job and the monitor; `run()` below waits on that
            // monitor.
            definitionBasedBackupJob.setRunningStatus( new BackupRunningStatusExtension( this, backupMonitor ) );
            definitionBasedBackupJob.setTaskKeys( BackupSettings.resolveTaskKeys( def ) );
            // The job is published before `addJob` so a stop request arriving during the wait can
            // find and remove it.
            backupJob = definitionBasedBackupJob;

            BackupRunner.getInstance().addJob( definitionBasedBackupJob );
            try
            {
                synchronized( backupMonitor )
                {
                    // The condition is rechecked after every wake-up, so a notify while the job is
                    // still running or waiting just resumes the wait.
                    while( true )
                    {
                        if( definitionBasedBackupJob.getRunningStatus().isRunning()
                                || definitionBasedBackupJob.getRunningStatus().isWaiting() )
                        {
                            backupMonitor.wait();
                        }
                        else
                        {
                            break;
                        }
                    }
                }
            }
            catch( InterruptedException e )
            {
                // Interruption is turned into an unchecked exception, which ends the job without a
                // report.
                throw new RuntimeException( e );
            }

            // The raw list holds two kinds of result: the backup file result and the text report.
            List jobResults = new ArrayList<>();
            jobResults.add( new BackupFileResult( definitionBasedBackupJob ) );
            // The start and end times are formatted for the thread's client locale with a medium
            // date and a short time and joined as "start - end".
            String log = SimpleDateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT,
                                                               ClientLocale.getThreadLocale() )
                                         .format( new Date( definitionBasedBackupJob.getContentInformation()
                                                                                    .getStarted() ) );
            log += " - " + SimpleDateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT,
                                                                 ClientLocale.getThreadLocale() )
                                           .format( new Date( definitionBasedBackupJob.getContentInformation()
                                                                                      .getEnded() ) );
            // The headline says successful or failed depending only on whether any task reported
            // an error.
            String msg = definitionBasedBackupJob.getRunningStatus().getTaskErrors().isEmpty()
                    ? InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.successful", definitionBasedBackupJob.getName() )
                    : InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.failed", definitionBasedBackupJob.getName() );
            msg += "\r\n\r\n" + InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.time" ) + ": " + log;
            msg += "\r\n" + InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.path" ) + ": "
                    + definitionBasedBackupJob.getContentInformation().getPath();
            msg += "\r\n" + InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.size" ) + ": "
                    + formatSize( definitionBasedBackupJob.getContentInformation().getSize() );
            msg += "\r\n\r\n";

            // Titles come from all registered `BackupTask` plugins; a key with no registered task
            // appears as "null" in the report.
            Map<String, String> taskKey2TitleMap = new HashMap<>();
            for( BackupTask backupTask : ServerPluginManager.getInstance().get( BackupTask.class ) )
            {
                taskKey2TitleMap.put( backupTask.getKey(), backupTask.getTitle() );
            }

            HashMap<String, String> taskErrors = definitionBasedBackupJob.getRunningStatus().getTaskErrors();
            if( !taskErrors.isEmpty() )
            {
                // This is the only place `hasErrors` is set; it is never reset, so the instance
                // keeps it for later condition checks.
                hasErrors = true;
                msg += InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.errors" ) + ":\r\n";
                Set<Entry<String, String>> entrySet = taskErrors.entrySet();
                for( Entry<String, String> entry : entrySet )
                {
                    msg += "\t" + taskKey2TitleMap.get( entry.getKey() );
                    msg += "\r\n";
                    msg += "\t\t" + entry.getValue();
                    msg += "\r\n";
                }
                msg += "\r\n\r\n";
            }

            // Appends each task's title followed by its detail lines, each indented by one tab.
            Set<Entry<String, ArrayList<String>>> entrySet =
                    definitionBasedBackupJob.getContentInformation().getTaskDetails().entrySet();
            for( Entry<String, ArrayList<String>> entry : entrySet )
            {
                msg += taskKey2TitleMap.get( entry.getKey() );
                msg += "\r\n";
                for( String taskLog : entry.getValue() )
                {
                    msg += "\t" + taskLog;
                    msg += "\r\n";
                }
            }
            msg += "\r\n\r\n";
            setProgress( 100 );
            jobResults.add( new StringTextResult( msg, "text/plain; charset=utf-8" ) );

            // The properties map exposes the definition name under "backup.name".
            return new ResultContainer( jobResults, properties );
        }
        // Reached only when no stored definition has the requested id.
        setProgress( 100 );
        throw new IllegalArgumentException(
                InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.notfound", definitionId ) );
    }

    /**
     * format the size of the backup result to human readable B-EByte.
     * 
     * @param size in Bytes
     * @return human readable String
     */
    private String formatSize( long size )
    {
        // Uses binary units: 1536 gives exp = 1 ("K") and 1536 / 1024 = "1.50 KB", while 500 stays
        // "500 B".
        int unit = 1024;
        if( size < unit )
        {
            return size + " B";
        }
        int exp = (int)( Math.log( size ) / Math.log( unit ) );
        char pre = "KMGTPE".charAt( exp - 1 );
        return String.format( "%.2f %sB", size / Math.pow( unit, exp ), String.valueOf( pre ) );
    }

    @Override
    protected boolean evaluateCondition( ConditionDefinition condition )
    {
        // Any value other than the "successful" key, including an unknown one, makes the condition
        // true only when errors occurred.
        String errorHandling = condition.getProperty( "job.backup.condition.errorhandling" );
        switch( errorHandling )
        {
            case "job.backup.condition.errorhandling.successful":
                return !hasErrors;
            case "job.backup.condition.errorhandling.unsuccessful":
            default:
                return hasErrors;
        }
    }

    @Override
    public void stopRequested()
    {
        if( backupJob != null )
        {
            // If the job is already running, `run()` keeps waiting after the notify until the
            // status stops reporting running.
            BackupRunner.getInstance().removeJob( backupJob );
            // A queued job is only taken off the queue and never runs, so run() is woken here.
            synchronized( backupMonitor )
            {
                backupJob.getRunningStatus().setWaiting( false );
                backupMonitor.notifyAll();
            }
        }
    }
}
