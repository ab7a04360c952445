/*
 * Serves the maintenance web application and its service methods under the path given to the
 * constructor. The constructor adds the built-in handlers; the program data handlers are added
 * only when persistence is file-based. addRegisteredHandlers later adds each MaintenanceHandler
 * found in the plugin manager, which the plugin's init calls after the plugins have registered.
 * handleGet serves a requested .html file from the resources folder, or else the module's index
 * template with the combined maintenance.js.
 */
package com.inet.maintenance;

import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.server.backup.handler.CancelBackupJobsHandler;
import com.inet.maintenance.server.backup.handler.ChangeBackupLocationHandler;
import com.inet.maintenance.server.backup.handler.DeleteBackupDefinitionHandler;
import com.inet.maintenance.server.backup.handler.DeleteBackupJobsHandler;
import com.inet.maintenance.server.backup.handler.DismissRestoreHandler;
import com.inet.maintenance.server.backup.handler.DownloadBackupHandler;
import com.inet.maintenance.server.backup.handler.ExecuteBackupHandler;
import com.inet.maintenance.server.backup.handler.GetBackupDefinitionsHandler;
import com.inet.maintenance.server.backup.handler.GetBackupJobsHandler;
import com.inet.maintenance.server.backup.handler.GetBackupSettingsHandler;
import com.inet.maintenance.server.backup.handler.BackupTaskIconHandler;
import com.inet.maintenance.server.backup.handler.ResumeRestoreHandler;
import com.inet.maintenance.server.backup.handler.SaveBackupDefinitionHandler;
import com.inet.maintenance.server.backup.handler.UploadBackupJobHandler;
import com.inet.maintenance.server.backup.handler.UploadExternalBackupHandler;
import com.inet.maintenance.server.handler.ChangeProgramdataPathHandler;
import com.inet.maintenance.server.handler.DownloadIndexDumpHandler;
import com.inet.maintenance.server.handler.GetIndexSearchCacheEntriesHandler;
import com.inet.maintenance.server.handler.ExecuteCacheActionHandler;
import com.inet.maintenance.server.handler.GetCacheEntriesHandler;
import com.inet.maintenance.server.handler.GetProgramdataHandler;
import com.inet.maintenance.server.handler.InitHandler;
import com.inet.maintenance.server.handler.RestartAfterRestoreHandler;
import com.inet.maintenance.server.handler.RestoreJobDataHandler;
import com.inet.maintenance.server.handler.ValidatePathHandler;
import com.inet.maintenance.server.useraccounts.handler.GetSearchTagsHandler;
import com.inet.maintenance.server.useraccounts.handler.MultiEditUsersGetFieldsHandler;
import com.inet.maintenance.server.useraccounts.handler.MultiEditUsersSaveHandler;
import com.inet.maintenance.server.useraccounts.handler.UserCleanupDeleteHandler;
import com.inet.maintenance.server.useraccounts.handler.UserCleanupInitHandler;
import com.inet.maintenance.server.useraccounts.handler.UserCleanupPollHandler;
import com.inet.maintenance.server.useraccounts.handler.UserCleanupPreviewHandler;
import com.inet.maintenance.server.useraccounts.handler.UserDeactivationHandler;
import com.inet.maintenance.server.useraccounts.handler.UserReactivationHandler;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * Servlet for the maintenance module.
 */
public class MaintenanceServlet extends AngularApplicationServlet
{

    /**
     * Create a new instance.
     * 
     * @param relativePath the path of this servlet
     */
    public MaintenanceServlet( String relativePath )
    {
        // The base servlet keeps the relative path; getPath later returns it for the page metadata
        // and static content.
        super( relativePath );
        
        addServiceMethod( new InitHandler() );
        addServiceMethod( new GetCacheEntriesHandler() );
        addServiceMethod( new GetIndexSearchCacheEntriesHandler() );
        addServiceMethod( new ExecuteCacheActionHandler() );
        addServiceMethod( new DownloadIndexDumpHandler() );
        // The same file persistence check as in the plugin's registerExtension, so these handlers
        // exist only when the matching script and extension do.
        if( Persistence.getRecoveryEnabledInstance() instanceof FilePersistence )
        {
            addServiceMethod( new GetProgramdataHandler() );
            addServiceMethod( new ValidatePathHandler() );
            addServiceMethod( new ChangeProgramdataPathHandler() );
        }
        addServiceMethod( new GetBackupSettingsHandler() );
        addServiceMethod( new ChangeBackupLocationHandler() );
        addServiceMethod( new GetBackupDefinitionsHandler() );

        addServiceMethod( new BackupTaskIconHandler() );
        addServiceMethod( new SaveBackupDefinitionHandler() );
      
        addServiceMethod( new DeleteBackupDefinitionHandler() );
        addServiceMethod( new GetBackupJobsHandler() );
        addServiceMethod( new DeleteBackupJobsHandler() );
        addServiceMethod( new CancelBackupJobsHandler() );
        addServiceMethod( new UploadBackupJobHandler() );
        addServiceMethod( new UploadExternalBackupHandler() );
        addServiceMethod( new RestoreJobDataHandler() );
        addServiceMethod( new DismissRestoreHandler() );
        addServiceMethod( new ResumeRestoreHandler() );
        addServiceMethod( new ExecuteBackupHandler() );
        addServiceMethod( new DownloadBackupHandler() );
        addServiceMethod( new RestartAfterRestoreHandler() );

        addServiceMethod( new UserCleanupInitHandler() );
        addServiceMethod( new UserCleanupPreviewHandler() );
        addServiceMethod( new UserCleanupDeleteHandler() );
        addServiceMethod( new UserCleanupPollHandler() );
        addServiceMethod( new GetSearchTagsHandler() );
        addServiceMethod( new MultiEditUsersGetFieldsHandler() );
        addServiceMethod( new MultiEditUsersSaveHandler() );
        addServiceMethod( new UserDeactivationHandler() );
        addServiceMethod( new UserReactivationHandler() );
    }

    /**
     * Package-private; the plugin calls it during init, after registerExtension has registered
     * handlers such as the login modification ones.
     */
    void addRegisteredHandlers()
    {
        // Adds every handler registered at the time of the call; handlers registered after this
        // call are not added by it.
        for( MaintenanceHandler handler : ServerPluginManager.getInstance().get( MaintenanceHandler.class ) )
        {
            addServiceMethod( handler );
        }
    }

    @Override
    public void handleGet( HttpServletRequest req, HttpServletResponse resp, String servicePath, HashMap<String, String> parameters ) throws IOException
    {

        // A path such as cache/indexsearchengine.html is served from
        // /com/inet/maintenance/resources/cache/indexsearchengine.html; a null path or a path
        // without .html falls through to the index template.
        if( servicePath != null && servicePath.trim().endsWith( ".html" ) )
        {
            AngularContentService.serveStaticContent( req, resp, getClass().getResource( "/com/inet/maintenance/resources/" + servicePath ), getPath(), false );
            return;
        }
        // Builds the page from main/index.html with the localized module name and progressive web
        // app support turned on.
        final ModuleMetaData modulMetaData = new ModuleMetaData( getPath(), getClass().getResource( "/com/inet/maintenance/resources/main/index.html" ) );
        modulMetaData.setName( InetMaintenanceServerPlugin.MSG.getMsg( "moduleName" ) );
        modulMetaData.setPWAEnabled( true );
        // maintenance.js is the combined script the plugin registers for remotegui.
        modulMetaData.addJsPath( "maintenance.js" );
        AngularContentService.serveTemplate( req, resp, null, modulMetaData );
    }
}
