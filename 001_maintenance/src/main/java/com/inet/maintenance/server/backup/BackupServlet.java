/*
 * Serves an HTTP endpoint that starts configured backups and lets a logged-in user with the
 * "configuration" permission poll and download the results. Each request names an id and an action
 * in the path after the mapping. "execute" looks the id up among the backup definitions stored in
 * the configuration, queues a new job with the runner and replies with that job's download URL.
 * "downloadstatus" and "download" look the id up among the runner's jobs and the stored backup
 * jobs. A client can execute, poll downloadstatus until it answers 200 instead of 204, then
 * download.
 */
package com.inet.maintenance.server.backup;

import com.inet.config.ConfigKey;
import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.server.backup.runner.BackupRunner;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Servlet to start backups and download them separately from the client
 */
public class BackupServlet implements PluginServlet
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPathSpec()
    {
        // Everything after this prefix reaches service as path info, which carries the id and
        // action segments.
        return "/api/backup";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServletConfig config ) throws ServletException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        // check for logged in user
        if( UserManager.getInstance().getCurrentUserAccount() == null )
        {
            // Anonymous requests fail here by exception, so the forbidden reply below only reaches
            // logged-in users who lack the permission.
            throw new AccessDeniedException();
        }

        // only users in "configuration" permission have access
        if( !SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "configuration" ) ) )
        {
            resp.setStatus( HttpServletResponse.SC_FORBIDDEN );
            resp.getOutputStream().write( "Forbidden".getBytes() );
            return;
        }

        // Example: a request to ".../api/backup/1234/execute" has path info "/1234/execute", which
        // becomes "1234/execute" and splits into the id "1234" and the action "execute".
        String pathInfo = req.getPathInfo();
        if( pathInfo == null )
        {
            pathInfo = "";
        }
        if( pathInfo.startsWith( "/" ) )
        {
            pathInfo = pathInfo.substring( 1 );
        }

        String[] split = pathInfo.split( "/" );

        // Splitting an empty string yields one empty element, so a bare "/api/backup" request is
        // reported here as a missing id.
        if( split.length < 1 || split[0].trim().length() == 0 )
        {
            resp.setStatus( HttpServletResponse.SC_BAD_REQUEST );
            resp.getOutputStream().write( "No id specified".getBytes() );
            return;
        }

        // Any segments after the action are ignored.
        if( split.length < 2 || split[1].trim().length() == 0 )
        {
            resp.setStatus( HttpServletResponse.SC_BAD_REQUEST );
            resp.getOutputStream().write( "No action specified".getBytes() );
            return;
        }

        String id = split[0].trim();
        String action = split[1].trim();
        // A new manager is created for each request; without a backup directory every action fails
        // with 500 before any lookup.
        BackupManager backupManager = new BackupManager();
        if( backupManager.getBackupDirectory() == null )
        {
            resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            resp.getOutputStream().write( "Backup location not defined.".getBytes() );
            return;
        }
        if( "execute".equals( action ) )
        {
            //starts a new backup job
            String settings = MaintenanceHelper.getCurrentConfiguration().get( ConfigKey.BACKUP_DEFINITIONS.getKey(),
                                                                               ConfigKey.BACKUP_DEFINITIONS.getDefault() );
            BackupDefinition[] backupDefinitions = null;
            // Only text that looks like a JSON array is parsed; otherwise the definitions stay
            // empty and every id ends in the 404 below.
            if( settings != null && settings.startsWith( "[" ) )
            {
                Json json = new Json();

                backupDefinitions = json.fromJson( settings, BackupDefinition[].class );
            }
            if( backupDefinitions == null )
            {
                backupDefinitions = new BackupDefinition[0];
            }
            for( int i = 0; i < backupDefinitions.length; i++ )
            {
                BackupDefinition bd = backupDefinitions[i];
                // Ids are compared by their string form, and the first matching definition wins.
                if( bd.getId().toString().equals( id ) )
                {
                    BackupJob job = new BackupJob();

                    ApplicationDescription appDescription = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
                    // With major version 23 and minor version 10, this stores the application name
                    // followed by " 23.10".
                    job.setAppNameAndVersion( appDescription.getApplicationName() + " " + appDescription.getVersion().getMajor() + "."
                        + appDescription.getVersion().getMinor() );
                    job.setCreated( System.currentTimeMillis() );
                    job.setJobId( UUID.randomUUID() );
                    job.setContentInformation( new BackupContentInformation() );
                    job.setDefinitionId( bd.getId() );
                    job.setName( bd.getName() );
                    job.setRunningStatus( new BackupRunningStatus() );
                    // These keys become the default task selection when a later download has no
                    // "tasks" parameter.
                    job.setTaskKeys( bd.getItems() );

                    // The job is only queued, and the reply below is sent without waiting for it
                    // to run.
                    BackupRunner.getInstance().addJob( job );

                    // we need to calculate the server address
                    String servletURL = req.getRequestURL().toString();
                    String serverAddress = servletURL.substring( 0, servletURL.indexOf( pathInfo ) );

                    String relStatusUrl = serverAddress + job.getJobId();
                    String relDownloadUrl = relStatusUrl + "/download";

                    resp.setStatus( HttpServletResponse.SC_OK );
                    resp.getOutputStream().write( relDownloadUrl.getBytes() );

                    return;
                }
            }
            resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
            resp.getOutputStream().write( "Backup setting not found.".getBytes() );
            return;
        }
        // An unknown action returns without setting a status or writing a body.
        if( !"download".equals( action ) && !"downloadstatus".equals( action ) )
        {
            return; // unknown action => end here
        }
        // check for previous or running backups
        String requestedTasks = req.getParameter( "tasks" );
        // Jobs held by the runner come before stored backup jobs, so when an id appears in both,
        // the runner's entry is used.
        ArrayList<BackupJob> list = BackupRunner.getInstance().getJobs();
        list.addAll( backupManager.listBackupJobs() );
        if( list != null )
        {
            for( BackupJob backupJob : list )
            {
                if( backupJob.getJobId().toString().equals( id ) )
                {
                    // found the requested id
                    if( backupJob.getRunningStatus().isWaiting() )
                    {
                        // Waiting and running jobs both answer 204, which a poller can tell apart
                        // from the 200 a finished job gives.
                        resp.setStatus( HttpServletResponse.SC_NO_CONTENT );
                        resp.getOutputStream().write( "Backup is paused. Try again later.".getBytes() );
                        return;
                    }
                    else if( backupJob.getRunningStatus().isRunning() )
                    {
                        resp.setStatus( HttpServletResponse.SC_NO_CONTENT );
                        resp.getOutputStream().write( "Backup is running. Try again later.".getBytes() );
                        return;
                    }
                    else
                    {
                        // This is a status-only probe, so it answers 200 with an empty body and
                        // never starts the download.
                        if( "downloadstatus".equals( action ) )
                        {
                            // download status is ok, so we are ready to download
                            resp.setStatus( HttpServletResponse.SC_OK );
                            return;
                        }
                        // finished => ok download it
                        ArrayList<String> requestedTasksList = new ArrayList<String>();
                        // If the parameter is absent, all of the job's task keys are used. "a,,b"
                        // yields "a" and "b" because empty entries are dropped, and an empty
                        // parameter yields an empty list. Keys are not checked against the job's
                        // own keys here.
                        if( requestedTasks == null )
                        {
                            requestedTasksList.addAll( backupJob.getTaskKeys() );
                        }
                        else
                        {
                            String[] taskKeys = requestedTasks.split( "," );
                            for( String taskKey : taskKeys )
                            {
                                if( taskKey.length() > 0 )
                                {
                                    requestedTasksList.add( taskKey );
                                }
                            }
                        }

                        try
                        {
                            // The manager writes the backup content directly to the response.
                            backupManager.downloadBackup( backupJob, requestedTasksList, resp );
                        }
                        catch( Throwable e )
                        {
                            // Any failure, including errors, is logged and turned into a 500 reply
                            // carrying a readable message.
                            InetMaintenanceServerPlugin.LOGGER.error( e );
                            resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                            resp.getOutputStream().write( StringFunctions.getUserFriendlyErrorMessage( e ).getBytes() );
                            return;
                        }
                        return;
                    }
                }
            }
        }
        // Reached only when no queued or stored job has the requested id.
        resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
        resp.getOutputStream().write( "Backup not found.".getBytes() );
    }
}
