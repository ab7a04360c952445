package com.inet.maintenance.server.backup.runner;

import static com.inet.maintenance.InetMaintenanceServerPlugin.LOGGER;

import com.inet.config.ConfigKey;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.BackupTaskCompletionStatus;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.BaseRunnableSession;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Background singleton thread, that runs the backup jobs. If a job is added while running, it will just be added to a
 * task list.
 */
public class BackupRunner
{
    private static final BackupRunner instance = new BackupRunner();

    /**
     * NEVER synchronize on other objects inside these local locks!!!!!
     */
    public static final Object LOCK = new Object();

    private ArrayList<BackupJob> jobs = new ArrayList<>();

    private Thread runnerThread;

    /**
     * Private constructor to avoid instances
     */
    private BackupRunner()
    {
    }

    /**
     * Singleton getter
     */
    public static BackupRunner getInstance()
    {
        return instance;
    }

    /**
     * Add job to job queue that will be executed immediately or when previous jobs are finished
     */
    public void addJob( BackupJob job )
    {
        synchronized( LOCK )
        {
            jobs.add( job );
            // The thread is started and the lock notified while LOCK is still held. This keeps the
            // alive check and the creation of a new thread from racing with another addJob.
            startRunnerThread();
            LOCK.notifyAll();
        }
    }

    /**
     * Accessor for the job queue
     */
    public ArrayList<BackupJob> getJobs()
    {
        synchronized( LOCK )
        {
            // A copy is returned so callers can iterate it without holding LOCK.
            return new ArrayList<>( jobs );
        }
    }

    /**
     * Remove job from queue
     */
    public void removeJob( BackupJob job )
    {
        boolean removed;
        synchronized( LOCK )
        {
            removed = jobs.remove( job );
        }
        // A false result means the job was no longer queued; if it is running, interrupting the
        // runner makes executeJob stop at the next task boundary or progress callback. A job that
        // is neither queued nor running leaves the current job alone.
        if( !removed && job.getRunningStatus().isRunning() && (runnerThread != null && runnerThread.isAlive()) )
        {
            runnerThread.interrupt();
        }
    }

    /**
     * Background single thread for the backup process, only runs one backup job at a time
     */
    private void startRunnerThread()
    {
        // This is called only while holding LOCK. A dead thread, for example one ended by an
        // interrupt, is replaced.
        if( runnerThread == null || !runnerThread.isAlive() )
        {
            runnerThread = new Thread( new Runnable()
            {
                private final BaseRunnableSession session = new BaseRunnableSession();

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void run()
                {
                    session.setThreadLocal();
                    while( true )
                    {
                        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
                        {
                            // NEVER synchronize on other objects inside these locks!!!!!
                            BackupJob job;
                            synchronized( LOCK )
                            {
                                // Only the queue is examined under LOCK. The long executeJob runs
                                // outside it, so addJob and getJobs never wait for a backup to
                                // finish.
                                job = null;		// start off without job
                                if( jobs.size() > 0 )
                                {
                                    job = jobs.remove( 0 );
                                }
                                if( job != null )
                                {
                                    // If preparation fails, the job is dropped without being
                                    // executed and without its backup being removed.
                                    if( !prepareJob( job ) )
                                    {
                                        job = null;
                                    }
                                }
                            }
                            if( (job != null) && (!executeJob( job )) )
                            {
                                try
                                {
                                    BackupSettings settings = new BackupSettings();
                                    settings.removeBackup( job );
                                }
                                catch( Throwable th )
                                {
                                    LOGGER.error( th );
                                }
                            }

                            synchronized( LOCK )
                            {
                                // The short timed wait picks up jobs queued during execution.
                                // Otherwise the thread blocks on the untimed wait below until
                                // addJob notifies it. An interrupt while waiting ends the thread,
                                // and the next addJob starts a new one.
                                LOCK.wait( 100 );
                                if( jobs.size() > 0 )
                                {			// if another job came inbetween, that continuous right away
                                    continue;
                                }
                            }

                            synchronized( LOCK )
                            {
                                if( jobs.isEmpty() )
                                {
                                    LOCK.wait( );
                                }
                            }
                        }
                        catch( InterruptedException ex )
                        {
                            return;
                        }
                    }
                }
            } );
            runnerThread.setName( "Backup Runner" );
            runnerThread.setPriority( Thread.MIN_PRIORITY );
            runnerThread.start();
        }
    }

    /**
     * Prepare a backup job for execution and create its backup folder.
     * 
     * @param job {@link BackupJob}
     * @return true if all is ok
     */
    private boolean prepareJob( BackupJob job )
    {
        BackupRunningStatus status = job.getRunningStatus();
        BackupContentInformation ci = job.getContentInformation();

        status.setWaiting( false );
        status.setRunning( true );
        ci.setStarted( System.currentTimeMillis() );

        try
        {
            BackupSettings backupSettings = new BackupSettings();
            Path outputFolder = backupSettings.getBackupFolder();
            if( outputFolder == null )
            {
                // A null folder leaves the status marked running and not ended, and nothing is
                // stored for the job.
                return false;	// this is an error, we need the settings to continue
            }
            ci.setPath( createBackupFolder( outputFolder, job.getName(), ci.getStarted() ) );
            updateJobInformation( job, ci.getPath() );
            return true;
        }
        catch( Throwable th )
        {
            LOGGER.error( th );
            status.addTaskError( null, StringFunctions.getUserFriendlyErrorMessage( th ) );
            status.setRunning( false );
            ci.setEnded( System.currentTimeMillis() );
            ci.setDuration( ci.getEnded() - ci.getStarted() );
            // Without a backup folder there is nowhere to store the information.
            if( ci.getPath() != null )
            {
                updateJobInformation( job, ci.getPath() );
            }
        }
        return false;
    }

    /**
     * Execute a backup job, here we call all the task for the job that were saved with it.
     * 
     * @param backupJob {@link BackupJob}
     * @return false if the job was interrupted, this does not indicate completion.
     */
    private boolean executeJob( final BackupJob backupJob )
    {
        BackupRunningStatus status = backupJob.getRunningStatus();
        BackupContentInformation ci = backupJob.getContentInformation();

        try
        {
            boolean finished = true;
            List<BackupTask> tasks = ServerPluginManager.getInstance().get( BackupTask.class );
            BackupSettings.ensureTaskManifest( backupJob, tasks );
            updateJobInformation( backupJob, ci.getPath() );
            // Keys stored with the job but provided by no loaded plugin are reported as failed.
            // Because of them the job is not marked finished, but the remaining tasks still run.
            for( String missingTaskKey : findUnavailableTaskKeys( backupJob.getTaskKeys(), tasks ) )
            {
                finished = false;
                String txt = "Backup task is not available: " + missingTaskKey;
                status.addTaskError( missingTaskKey, txt );
                BackupSettings.updateTaskManifestStatus( backupJob, missingTaskKey,
                    BackupTaskCompletionStatus.FAILED, txt );
            }
            // Tasks run in case-insensitive title order, not in the order of the job's keys.
            Collections.sort( tasks, new Comparator<BackupTask>()
            {
                @Override
                public int compare( BackupTask o1, BackupTask o2 )
                {
                    return o1.getTitle().compareToIgnoreCase( o2.getTitle() );
                }
            } );
            for( BackupTask task : tasks )
            {
                // Thread.interrupted() clears the flag. The check at this point, and the check in
                // the progress callback, each consume the interrupt only once.
                if( Thread.interrupted() )
                {	// thread gets interrupted if a job should be removed, from the jobs list right away
                    LOGGER.info( "backup job was interrupted" );
                    return false;
                }
                if( backupJob.getTaskKeys().contains( task.getKey() ) )
                {
                    boolean taskFailed=false;
                    try
                    {
                        // create folder inside this job for the task
                        Path taskFolder = Path.of( ci.getPath(), task.getKey() );
                        Files.createDirectories( taskFolder );
                        // execute job type code now
                        task.execute( taskFolder, status, ci, new ProgressUpdater( task.getKey(), status, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if( Thread.interrupted() )
                                {	// thread gets interrupted if a job should be removed, from the jobs list right away
                                    // The interrupt is wrapped in an unchecked exception so it can
                                    // pass through task.execute. The catch below recognises it by
                                    // its cause and aborts the job rather than marking the task
                                    // failed.
                                    throw new RuntimeException( new InterruptedException() );
                                }
                                updateJobInformation( backupJob, ci.getPath() );
                            }
                        } ) );
                    }
                    catch( Throwable th )
                    {
                        // An aborted job returns false, and the runner thread then removes that
                        // backup entirely.
                        if( th instanceof RuntimeException
                            && th.getCause() instanceof InterruptedException )
                        {
                            LOGGER.info( "backup job was interrupted" );
                            return false;
                        }
                        finished = false;
                        taskFailed = true;
                        LOGGER.error( th );
                        String err = StringFunctions.getUserFriendlyErrorMessage( th );
                        status.addTaskError( task.getKey(), err );
                        BackupSettings.updateTaskManifestStatus( backupJob, task.getKey(), BackupTaskCompletionStatus.FAILED,
                            err );
                    }
                    finally
                    {
                        // A task may record an error through status without throwing. The recorded
                        // error decides SUCCESS or FAILED in the manifest.
                        if( !taskFailed )
                        {
                            String err = status.getTaskErrors().get( task.getKey() );
                            if( err == null )
                            {
                                BackupSettings.updateTaskManifestStatus( backupJob, task.getKey(),
                                    BackupTaskCompletionStatus.SUCCESS, null );
                            }
                            else
                            {
                                finished = false;
                                BackupSettings.updateTaskManifestStatus( backupJob, task.getKey(),
                                    BackupTaskCompletionStatus.FAILED, err );
                            }
                        }
                        updateJobInformation( backupJob, ci.getPath() );
                    }
                }
            }
            // This is reached only when the loop was not aborted by an interrupt. Any task error
            // leaves finished false.
            status.setFinished( finished );
        }
        catch( Throwable th )
        {
            LOGGER.error( th );
            status.addTaskError( null, StringFunctions.getUserFriendlyErrorMessage( th ) );
        }
        finally
        {
            status.setRunning( false );
            ci.setEnded( System.currentTimeMillis() );
            ci.setDuration( ci.getEnded() - ci.getStarted() );
            updateJobInformation( backupJob, ci.getPath() );
        }

        // remove old versions
        BackupSettings backupSettings = new BackupSettings();
        ArrayList<BackupJob> backups = backupSettings.getStoredJobs();
        // filter backups by job definition
        backups.removeIf( h -> !backupJob.getDefinitionId().equals( h.getDefinitionId() ) );
        if( backups.size() > 1 ) 
        {
            String cfg = MaintenanceHelper.getCurrentConfiguration().get(
                ConfigKey.BACKUP_DEFINITIONS.getKey(), ConfigKey.BACKUP_DEFINITIONS.getDefault() );
            ArrayList<BackupDefinition> defs = null;
            // The stored definitions are parsed only when they look like a JSON array. Otherwise
            // no trimming happens.
            if( cfg != null && cfg.startsWith( "[" ) )
            {
                defs = new Json().fromJson( cfg, ArrayList.class, BackupDefinition.class );
            }
            BackupDefinition definition = null;
            if( defs != null )
            {
                definition = defs.stream().filter( e -> e.getId().equals( backupJob.getDefinitionId() ) ).findFirst().orElse( null );
            }
            if( definition != null )
            {
                int versions = definition.getNumberOfVersions();
                backups.sort( new Comparator<BackupJob>()
                {
                    @Override
                    public int compare( BackupJob o1, BackupJob o2 )
                    {
                        // The arguments are reversed to sort newest first, so index 0 is the most
                        // recent backup.
                        return Long.valueOf( o2.getCreated() ).compareTo( o1.getCreated() );
                    }
                } );
                // Only the newest backup by creation time is checked. Any task error in it counts
                // as a failed latest run.
                boolean latestWithoutErrors = backups.get( 0 ).getRunningStatus().getTaskErrors().size() == 0;
                // start to delete from the end of the list
                int deleteIdx = backups.size() - 1;
                // If the latest run failed and the limit allows more than one version, the newest
                // error-free backup is kept even when it is older than the limit. Example: 5
                // backups, versions 2, newest good one at index 3. It is moved to index 1, so
                // indexes 4, 2 and 1 go and indexes 0 and 3 survive.
                if( !latestWithoutErrors && versions > 1 )
                {
                    // find the newest backup without task errors
                    BackupJob goodBackup = backups.stream().filter( e -> e.getRunningStatus().getTaskErrors().size() == 0 ).findFirst().orElse( null );
                    if( goodBackup != null )
                    {
                        int goodBackupIdx = backups.indexOf( goodBackup );
                        // A good backup already inside the first "versions" entries survives
                        // normal trimming from the end, so it is only moved when that backup would
                        // otherwise be cut.
                        if( goodBackupIdx >= versions )
                        {	// there are successful backups older than the versions limit, move the good backup to the last kept place
                            backups.add( versions - 1, backups.remove( goodBackupIdx ) );
                        }
                    }
                }
                // Removing at deleteIdx and then decrementing walks from the end of the list toward
                // the newest entry. The loop stops once only "versions" backups remain, so the
                // list head at index 0 is never removed while versions is at least 1.
                while( backups.size() > versions )
                {
                    BackupJob job = backups.remove( deleteIdx );
                    try
                    {
                        backupSettings.removeBackup( job );
                    }
                    catch( Throwable th )
                    {
                        LOGGER.error( th );
                    }
                    deleteIdx--;
                }
            }
        }
        return true;
    }

    /**
     * Returns the requested keys that no available task provides. Order is kept and duplicates are
     * dropped. A null key list gives an empty result.
     */
    static List<String> findUnavailableTaskKeys( List<String> taskKeys, List<BackupTask> availableTasks )
    {
        Set<String> availableKeys = new HashSet<>();
        for( BackupTask t : availableTasks )
        {
            availableKeys.add( t.getKey() );
        }

        LinkedHashSet<String> missing = new LinkedHashSet<>();
        if( taskKeys != null )
        {
            for( String key : taskKeys )
            {
                if( !availableKeys.contains( key ) )
                {
                    missing.add( key );
                }
            }
        }
        return new ArrayList<>( missing );
    }

    /**
     * Size computation and storing happen under LOCK so concurrent updates of the stored
     * information do not interleave.
     */
    private void updateJobInformation( BackupJob job, String path )
    {
        synchronized( LOCK )
        {
            computeContentSize( job, path );
            new BackupSettings().storeBackupInformation( job );
        }
    }

    private Path computeContentSize( BackupJob job, String path )
    {
        Path p = Path.of( path );
        final AtomicLong totalSize = new AtomicLong( 0 );
        try
        {
            // A walk failure is only logged, and the size then reflects only the files counted
            // before the error.
            Files.walkFileTree( p, new SimpleFileVisitor<Path>()
            {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException
                {
                    totalSize.addAndGet( Files.size( file ) );
                    return super.visitFile( file, attrs );
                }
            } );
        }
        catch( IOException ex )
        {
            LOGGER.error( ex );
        }

        job.getContentInformation().setSize( totalSize.get() );
        BackupContentInformation contentInformation = job.getContentInformation();
        // While the job is still running (ended is 0), the duration is measured up to now.
        contentInformation.setDuration( (contentInformation.getEnded() > 0 ? contentInformation.getEnded() : System.currentTimeMillis())
                                                                             - contentInformation.getStarted() );

        return p;
    }

    /**
     * Create a new backup folder and return it.
     * 
     * @param outputFolder folder that should contain all backups
     * @param name name of the backup job
     * @param started timestamp of this backup
     * @return full path to the new backup folder
     * @throws IOException on trouble
     */
    private String createBackupFolder( Path outputFolder, String name, long started ) throws IOException
    {
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH-mm-ss" );
        // The timestamp is formatted to the second. Two jobs with the same name started within one
        // second would collide without the counter below.
        String folderName = sanitizeFileName( name + " " + sdf.format( new Date( started ) ) );
        Path file = outputFolder.resolve( folderName );
        // if the folder already exists, append a counter
        int idx = 1;
        // Example: "Daily 2024-01-01 10-00-00" is taken, so the next folder tried is "... (2)".
        // Numbering starts at 2.
        while( Files.exists( file ) )
        {
            idx++;
            file = outputFolder.resolve( folderName + " (" + idx + ")" );
        }
        Files.createDirectories( file );
        return file.toString();
    }

    /**
     * Remove all weird or unwanted chars (e.g. / or :) from a filename.
     * 
     * @param fileName to check
     * @return sanitized filename
     */
    public static String sanitizeFileName( String fileName ) 
    {
        StringBuilder builder = new StringBuilder();
        for( int i = 0; i < fileName.length(); i++ ) 
        {
            char c = fileName.charAt( i );
            // Only ASCII letters and digits, space, '-', '_' and '.' are kept. Every other
            // character, including non-ASCII letters, is dropped, so a name made entirely of such
            // characters becomes empty.
            if( ( c >= '0' && c <= '9' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= 'a' && c <= 'z' ) 
                || c == ' ' || c == '-' || c == '_' || c == '.' ) 
            {
                builder.append( c );
            }
        }
        return builder.toString();
    }
    
}
