/*
 * Runs one backup definition as a task-planner job. run looks up the definition by id and builds a
 * BackupJob from it. It queues that job on the shared BackupRunner and blocks on backupMonitor
 * until the job is neither running nor waiting. It then returns the archive as a file result plus
 * a plain-text summary. The job is kept in currentJob, so updateProgress can average its per-task
 * progress and stopRequested can remove it from the runner. hasErrors, set while the summary is
 * built, later drives evaluateCondition.
 */
package com.inet.maintenance.server.taskplanner;

import com.inet.http.servlet.ClientLocale;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.server.backup.runner.BackupRunner;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.StringTextResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Special backup job that contains a backup definition.
 */
public class BackupJobInstance extends Job
{

    /**
     * Matched against BackupJobFactory.getBackupDefinitions on every run; nothing checks it at
     * construction.
     */
    private String definitionId;

    /**
     * Lock and wait object that run shares with the job's running status; it is created once per
     * instance.
     */
    private final Object backupMonitor = new Object();

    /**
     * Null until run starts a backup; after that it holds the most recent BackupJob.
     */
    private BackupJob currentJob;

    /**
     * Starts false and is set to true only when a finished backup reported task errors.
     */
    private boolean hasErrors = false;

    /**
     * Creates a new instance.
     * 
     * @param condition the condition for the backup
     * @param definitionId the id of the backup definition
     */
    public BackupJobInstance( ConditionDefinition condition, String definitionId )
    {
        super( condition );
        this.definitionId = definitionId;
    }

    /**
     * Update/calculate the current progress.
     */
    void updateProgress()
    {
        // Before run has created a job there is no progress to compute.
        if( currentJob == null )
        {
            return;
        }
        long sum = 0;
        int taskCount = currentJob.getTaskKeys().size();
        for( String taskKey : currentJob.getTaskKeys() )
        {
            if( currentJob.getRunningStatus().getTaskProgress() != null )
            {
                Integer taskProgress = currentJob.getRunningStatus().getTaskProgress().get( taskKey );
                if( taskProgress != null )
                {
                    sum += taskProgress;
                }
            }
        }
        // A task key with no entry, or a null progress map, counts as 0; with keys a and b at 50
        // and 100 the sum is 150 and the progress is 150 / 2 = 75.
        setProgress( (int)( sum / taskCount ) );
    }

    @Override
    protected JobResultContainer run()
    {
        setProgress( 0 );

        for( BackupDefinition bd : BackupJobFactory.getBackupDefinitions() )
        {
            // Only the first definition with a matching id is run; if none matches, the loop ends
            // and the exception below is thrown.
            if( bd.getId().equals( definitionId ) )
            {
                Map<String, String> additionalProperties = new HashMap<String, String>();
                // backup.name travels with the result container as an additional property.
                additionalProperties.put( "backup.name", bd.getName() );
                BackupJob backupJob = new BackupJob();
                ApplicationDescription appDescription = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
                // Only the major and minor version are kept, so major 2 and minor 5 give "App 2.5"
                // for an application named App.
                backupJob.setAppNameAndVersion(
                                                appDescription.getApplicationName() + " " + appDescription.getVersion().getMajor() + "."
                                                    + appDescription.getVersion().getMinor() );
                backupJob.setCreated( System.currentTimeMillis() );
                backupJob.setJobid( UUID.randomUUID().toString() );
                backupJob.setContentInformation( new BackupContentInformation() );
                backupJob.setDefinitionid( bd.getId() );
                backupJob.setName( bd.getName() );
                // The running status is given this instance and backupMonitor, the same object the
                // loop below waits on.
                backupJob.setRunningStatus( new BackupRunningStatusExtension( this, backupMonitor ) );
                backupJob.setTaskKeys( bd.getItems() );
                // Set before the job is queued, so updateProgress and stopRequested can reach it
                // while it runs.
                currentJob = backupJob;
                BackupRunner.getInstance().addJob( backupJob );
                try
                {
                    synchronized( backupMonitor )
                    {
                        // The condition is checked under the lock before each wait and again after
                        // every wake-up. A job that has already finished causes no wait, and an
                        // early notify does not end the wait; the loop exits only when the status
                        // reports neither running nor waiting.
                        while( backupJob.getRunningStatus().isRunning() || backupJob.getRunningStatus().isWaiting() )
                        {
                            backupMonitor.wait();
                        }
                    }
                }
                catch( InterruptedException e )
                {
                    // interrupted while waiting for the backup, stop this job
                    throw new RuntimeException( e );
                }

                List<Result> results = new ArrayList<>();
                // The file result is added even when tasks failed, and it comes ahead of the text
                // summary.
                results.add( new BackupJobFileResult( backupJob ) );
                DateFormat dateFormat =
                    SimpleDateFormat.getDateTimeInstance( SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT, ClientLocale.getThreadLocale() );

                // Success or failure of the whole job depends only on whether the task error map
                // is empty.
                String msgText = InetMaintenanceServerPlugin.MSG.getMsg( backupJob.getRunningStatus().getTaskErrors().isEmpty()
                                                                                                                               ? "job.backup.successful"
                                                                                                                               : "job.backup.failed",
                                                                         backupJob.getName() );
                msgText += "\r\n\r\n";
                msgText += InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.time" ) + ": ";
                msgText += dateFormat.format( new Date( backupJob.getContentInformation().getStarted() ) );
                msgText += " - ";
                msgText += dateFormat.format( new Date( backupJob.getContentInformation().getEnded() ) );
                msgText += "\r\n";
                msgText += InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.path" ) + ": ";
                msgText += backupJob.getContentInformation().getPath();
                msgText += "\r\n";
                msgText += InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.size" ) + ": ";
                msgText += formatSize( backupJob.getContentInformation().getSize() );
                msgText += "\r\n\r\n";
                Map<String, String> taskNames = new HashMap<>();
                // Maps each registered BackupTask key to its title, so error and detail lines show
                // titles; a key with no registered task is printed as null.
                for( BackupTask t : ServerPluginManager.getInstance().get( BackupTask.class ) )
                {
                    taskNames.put( t.getKey(), t.getTitle() );
                }
                HashMap<String, String> errors = backupJob.getRunningStatus().getTaskErrors();
                if( !errors.isEmpty() )
                {
                    hasErrors = true;
                    msgText += InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.errors" ) + ":\r\n";
                    // Each error is written as the task title on one tab-indented line, followed
                    // by its message on the next line with two tabs.
                    for( Map.Entry<String, String> error : errors.entrySet() )
                    {
                        msgText += "\t";
                        msgText += taskNames.get( error.getKey() );
                        msgText += "\r\n";
                        msgText += "\t\t";
                        msgText += error.getValue();
                        msgText += "\r\n";
                    }
                    msgText += "\r\n\r\n";
                }
                // After the errors, each task's detail items are listed, one per tab-indented line
                // under the task title.
                for( Map.Entry<String, ArrayList<String>> taskDetail : backupJob.getContentInformation().getTaskDetails().entrySet() )
                {
                    msgText += taskNames.get( taskDetail.getKey() );
                    msgText += "\r\n";
                    for( String item : taskDetail.getValue() )
                    {
                        msgText += "\t";
                        msgText += item;
                        msgText += "\r\n";
                    }
                }
                msgText += "\r\n\r\n";
                setProgress( 100 );
                results.add( new StringTextResult( msgText, "text/plain; charset=utf-8" ) );
                return new ResultContainer( results, additionalProperties );
            }
        }
        // Reached only when no definition has the id; progress is still set to 100 before the
        // exception reports the missing id.
        setProgress( 100 );
        throw new IllegalArgumentException(
                                            InetMaintenanceServerPlugin.MSG.getMsg( "job.backup.notfound", definitionId ) );
    }

    /**
     * Picks the power of 1024 from the logarithm and divides by it. For example, 1536 gives exp 1,
     * prefix K and "1.50 KB", and 3 * 1024 * 1024 gives exp 2 and "3.00 MB". Values below 1024 are
     * printed as plain bytes, and the decimal mark follows the default locale used by
     * String.format.
     */
    private String formatSize( long size )
    {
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
        String value = condition.getProperty( "job.backup.condition.errorhandling" );
        // The successful value passes only when the run had no errors; any other value, including
        // an unknown one, passes only when errors occurred.
        switch( value )
        {
            case "job.backup.condition.errorhandling.successful":
                return !hasErrors;
            default:
                return hasErrors;
        }
    }

    @Override
    public void stopRequested()
    {
        // Before any run there is no job to remove; after a run the most recent job is removed
        // from the runner.
        if( currentJob != null )
        {
            BackupRunner.getInstance().removeJob( currentJob );
        }
    }

}
