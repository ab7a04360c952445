/*
 * Registers the maintenance plugin's help pages, servlet, UI resources and extensions with the
 * server plugin manager, and continues or starts restores at startup. registerHelp adds three help
 * providers; two of them hide pages depending on whether the backup job factory or any cache
 * extension is present. registerExtension registers the restore veto power and plugin requirements
 * first, then stops unless the servlet API is present; otherwise it registers the module, the
 * servlet, the optional web API and task planner parts, the combined scripts, HTML and styles, the
 * theme files, and the maintenance extensions, handlers, cache parts and backup tasks. init first
 * continues any restore, then adds handlers registered by plugins to the servlet created in
 * registerExtension, then sets up stored backups. The restore coordinator and its veto guard are
 * static, so the whole process shares one of each.
 */
package com.inet.maintenance;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.http.PluginServlet;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.maintenance.api.MaintenanceExtension;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.maintenance.api.restore.RestorePluginRequirements;
import com.inet.maintenance.server.BackupMaintenanceExtension;
import com.inet.maintenance.server.CacheMaintenanceExtension;
import com.inet.maintenance.server.ProgramDataMaintenanceExtension;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.backup.BackupWebAPIExtension;
import com.inet.maintenance.server.backup.restore.RestoreCoordinator;
import com.inet.maintenance.server.backup.restore.RestorePlanStore;
import com.inet.maintenance.server.backup.restore.RestoreVetoGuard;
import com.inet.maintenance.server.backup.tasks.BackupSettingsTask;
import com.inet.maintenance.server.backup.tasks.ConfigurationTask;
import com.inet.maintenance.server.backup.tasks.UserSettingsTask;
import com.inet.maintenance.server.cache.IndexSearchEngineCacheExtension;
import com.inet.maintenance.server.cache.UsersAndGroupsCacheAction;
import com.inet.maintenance.server.cache.UsersAndGroupsCacheExtension;
import com.inet.maintenance.server.UserCleanupMaintenanceExtension;
import com.inet.maintenance.server.loginmodification.AddLogin;
import com.inet.maintenance.server.loginmodification.DeleteLogin;
import com.inet.maintenance.server.loginmodification.LoginModificationExtension;
import com.inet.maintenance.server.loginmodification.RenameLogin;
import com.inet.maintenance.server.loginmodification.api.LoginModificationTask;
import com.inet.maintenance.server.loginmodification.handler.LoginModificationExecuteHandler;
import com.inet.maintenance.server.loginmodification.handler.LoginModificationInitHandler;
import com.inet.maintenance.server.loginmodification.handler.LoginModificationResultHandler;
import com.inet.maintenance.server.taskplanner.BackupJobFactory;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.remote.gui.IModule;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.theme.server.ThemeResource;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Server implementation for the maintenance plugin of Remote.
 */
@SuppressWarnings("nls")
@PluginInfo( id = "maintenance",
packages = "com.inet.maintenance.api;com.inet.maintenance.server.taskplanner",
icon = "com/inet/maintenance/resources/images/maintenance_48.png",
version = "26.10.216",
dependencies = "remotegui",
optionalDependencies = "theme;help;taskplanner;webapi.core",
group = "administration")
public class InetMaintenanceServerPlugin implements ServerPlugin
{

    /** Messages other then client. */
    public static final com.inet.classloader.I18nMessages MSG           = new com.inet.classloader.I18nMessages("com.inet.maintenance.i18n.LanguageResources", InetMaintenanceServerPlugin.class);

    /** Messages only for client. */
    public static final com.inet.classloader.I18nMessages MSG_CLIENT    = new com.inet.classloader.I18nMessages("com.inet.maintenance.resources.i18n.LanguageResources", InetMaintenanceServerPlugin.class);
    /**
     * Main logger of maintenance plugin.
     */
    public final static Logger LOGGER     = LogManager.getLogger("Maintenance");

    /**
     * Process-wide coordinator for running restores.
     */
    private static final RestoreCoordinator restoreCoordinator = new RestoreCoordinator();
    /**
     * Built on the same static coordinator that getRestoreCoordinator returns, so the veto
     * registered in registerExtension and every caller share one restore state.
     */
    private static final RestoreVetoGuard  restoreVetoPower    = new RestoreVetoGuard( restoreCoordinator );

    /**
     * Returns the singleton {@link RestoreCoordinator} used by maintenance.
     *
     * @return the coordinator; never {@code null}
     */
    public static RestoreCoordinator getRestoreCoordinator() {
        // The field is static and final, so every call in the process returns the same instance
        // that the veto guard wraps.
        return restoreCoordinator;
    }

    /**
     * Reference to the created {@link MaintenanceServlet}; the registered handlers are added to it on init.
     */
    private MaintenanceServlet       maintenanceServlet;

    @Override
    public void registerHelp( @Nonnull HelpProviderContainer container )
    {

        // Task planner help, gated by the taskplanner permission and added under the taskplanner
        // key.
        container.add( new HelpProviderImpl( "taskplanner", 9150, Permission.valueOfExistingOrCreate( "taskplanner" ) )
        {
            @Override
            public boolean isVisible( @Nonnull HelpPage resource )
            {
                if( !super.isVisible( resource ) )
                {
                    return false;
                }
                // The backup job page is shown only when a JobFactory named job.backup is found
                // and reports itself available; other pages keep the parent's decision.
                if( "taskplanner.job.backup".equals( resource.getKey() ) )
                {
                    try
                    {
                        JobFactory factory =
                            ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class, "job.backup", false );
                        return factory.isAvailable();
                    }
                    catch( IllegalStateException e )
                    {
                        // If the lookup throws IllegalStateException, the page is hidden and the
                        // exception does not reach the help system.
                        return false;
                    }
                }
                return true;
            }
        }, "taskplanner" );
        container.add( new HelpProviderImpl( "maintenance", 9350, Permission.valueOfExistingOrCreate( "configuration" ) )
        {
            @Override
            public boolean isVisible( @Nonnull HelpPage resource )
            {
                if( !super.isVisible( resource ) )
                {
                    return false;
                }
                // The cache page under the maintenance parent is shown only when at least one
                // MaintenanceCacheExtension is registered; under the servlet API,
                // registerExtension registers two, so it is then visible.
                if( "cache".equals( resource.getKey() ) && resource.getParentPage() != null && "maintenance".equals( resource.getParentPage().getKey() ) )
                {
                    return ServerPluginManager.getInstance().get( MaintenanceCacheExtension.class ).size() > 0;
                }
                return true;
            }
        } );
        // Programming help needs both the webapi.core and configuration permissions, is added
        // under webapi.core, and keeps the parent's page visibility unchanged.
        container.add( new HelpProviderImpl( "programming", 9151, true, Permission.valueOfExistingOrCreate( "webapi.core" ), Permission.valueOfExistingOrCreate( "configuration" ) )
        {
        }, "webapi.core" );
    }

    @Override
    public void registerExtension( @Nonnull ServerPluginManager spm )
    {
        // These two registrations come before the servlet API check, so the restore veto and the
        // required plugin ids exist even without the servlet API.
        spm.register( VetoPower.class, restoreVetoPower );

        // the plugin ids which the restore coordinator requires to be active
        spm.register( RestorePluginRequirements.class, restoreCoordinator::getRequiredActivePluginIds );

        // Without the servlet API nothing else is registered and maintenanceServlet stays null,
        // which init checks before adding handlers.
        if( !ServerPluginManager.IS_SERVLET_API )
        {
            return;
        }

        spm.register( IModule.class, new MaintenanceModule() );

        maintenanceServlet = new MaintenanceServlet( "/maintenance" );
        spm.register( PluginServlet.class, maintenanceServlet );

        // Registered only when webapi.core is loaded; the anonymous Runnable runs at once on this
        // thread, so registration finishes before the method goes on.
        if( spm.isPluginLoaded( "webapi.core" ) )
        {
            new Runnable()
            {
                @Override
                public void run()
                {
                    spm.register( WebAPIExtension.class, new BackupWebAPIExtension() );
                }
            }.run();
        }

        // Same pattern for the task planner: the backup job factory is registered only when that
        // plugin is loaded.
        if( spm.isPluginLoaded( "taskplanner" ) )
        {
            new Runnable()
            {
                @Override
                public void run()
                {
                    spm.register( JobFactory.class, new BackupJobFactory() );
                }
            }.run();
        }

        // The scripts and client messages below are combined into maintenance.js for remotegui,
        // the name MaintenanceServlet.handleGet adds to the page.
        CombinedFile combinedFileJs = new CombinedFile( "application/x-javascript; charset=utf-8" );
        combinedFileJs.add( InetMaintenanceServerPlugin.class, "/com/inet/maintenance/resources/main/js/controller.js" );
        combinedFileJs.add( InetMaintenanceServerPlugin.class, "/com/inet/maintenance/resources/main/js/filechooser.js" );
        // The program data script is included only for file persistence, the same check that gates
        // the program data extension here and the program data handlers in MaintenanceServlet.
        if( Persistence.getRecoveryEnabledInstance() instanceof FilePersistence )
        {
            combinedFileJs.add( InetMaintenanceServerPlugin.class, "/com/inet/maintenance/resources/programdata/js/controller.js" );
        }
        combinedFileJs.add( InetMaintenanceServerPlugin.class, "/com/inet/maintenance/resources/cache/js/controller.js" );
        combinedFileJs.add( InetMaintenanceServerPlugin.class, "/com/inet/maintenance/resources/backup/js/controller.js" );
        combinedFileJs.add( InetMaintenanceServerPlugin.class, "/com/inet/maintenance/resources/usercleanup/js/controller.js" );
        combinedFileJs.add( InetMaintenanceServerPlugin.class, "/com/inet/maintenance/resources/usercleanup/js/multieditusers.js" );
        combinedFileJs.add( InetMaintenanceServerPlugin.class, "/com/inet/maintenance/server/loginmodification/js/loginmodification.js" );
        combinedFileJs.addMessages( MSG_CLIENT );
        // Login modification texts come from their own bundle and go into the same combined script
        // as the client messages.
        combinedFileJs.addMessages( new I18nMessages("com.inet.maintenance.server.loginmodification.i18n.LanguageResources", InetMaintenanceServerPlugin.class));
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "maintenance.js", combinedFileJs ) );

        CombinedFile combinedFileMultiEditUsersHtml = new CombinedFile( "text/html; charset=utf-8" );
        combinedFileMultiEditUsersHtml.add( InetMaintenanceServerPlugin.class, "/com/inet/maintenance/resources/usercleanup/multieditusers.html" );
        // Made available to remotegui under the name multieditusers.html.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "multieditusers.html", combinedFileMultiEditUsersHtml ) );

        CombinedFile combinedFileSearchEngineCacheHtml = new CombinedFile( "text/html; charset=utf-8" );
        combinedFileSearchEngineCacheHtml.add( InetMaintenanceServerPlugin.class, "/com/inet/maintenance/resources/cache/indexsearchengine.html" );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "indexsearchenginecache.html", combinedFileSearchEngineCacheHtml ) );

        CombinedFile combinedFileLoginModificationHtml = new CombinedFile( "text/html; charset=utf-8" );
        combinedFileLoginModificationHtml.add( InetMaintenanceServerPlugin.class, "/com/inet/maintenance/server/loginmodification/html/loginmodification.html" );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "loginmodification/loginmodification.html", combinedFileLoginModificationHtml ) );

        CombinedFile combinedFileCss = new CombinedFile( "text/css; charset=utf-8" );
        combinedFileCss.add( InetMaintenanceServerPlugin.class, "resources/main/css/maintenance.css" );
        combinedFileCss.add( InetMaintenanceServerPlugin.class, "server/loginmodification/css/loginmodification.css" );
        // The maintenance and login modification styles are contributed to remotegui's
        // defaulttheme.css.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", combinedFileCss ) );

        // Less sources go in only when the theme plugin is loaded; Class.getResource resolves
        // these relative names against the com/inet/maintenance package.
        if( spm.isPluginLoaded( "theme" ) )
        {
            spm.register( ThemeResource.class, new ThemeResource( "remotegui", InetMaintenanceServerPlugin.class.getResource( "resources/main/css/maintenance.less" ) ) );
            spm.register( ThemeResource.class, new ThemeResource( "remotegui", InetMaintenanceServerPlugin.class.getResource( "resources/main/css/sprites.less" ) ) );
            spm.register( ThemeResource.class, new ThemeResource( "remotegui", InetMaintenanceServerPlugin.class.getResource( "server/loginmodification/css/loginmodification.less" ) ) );
        }
        if( Persistence.getRecoveryEnabledInstance() instanceof FilePersistence )
        {
            spm.register( MaintenanceExtension.class, new ProgramDataMaintenanceExtension() );
        }
        spm.register( MaintenanceExtension.class, new CacheMaintenanceExtension() );
        spm.register( MaintenanceExtension.class, new BackupMaintenanceExtension() );
        spm.register( MaintenanceExtension.class, new UserCleanupMaintenanceExtension() );
        spm.register( MaintenanceExtension.class, new LoginModificationExtension() );
        // These handlers are only registered here; they reach the servlet when init calls
        // addRegisteredHandlers.
        spm.register( MaintenanceHandler.class, new LoginModificationInitHandler() );
        spm.register( MaintenanceHandler.class, new LoginModificationExecuteHandler() );
        spm.register( MaintenanceHandler.class, new LoginModificationResultHandler() );
        spm.register( LoginModificationTask.class, new AddLogin() );
        spm.register( LoginModificationTask.class, new DeleteLogin() );
        spm.register( LoginModificationTask.class, new RenameLogin() );

        // One cache action instance is registered as an action and also passed to its cache
        // extension, so both work with the same object.
        UsersAndGroupsCacheAction usersAndGroupCacheAction = new UsersAndGroupsCacheAction();
        spm.register( MaintenanceCacheAction.class, usersAndGroupCacheAction );
        spm.register( MaintenanceCacheExtension.class, new UsersAndGroupsCacheExtension( usersAndGroupCacheAction ) );
        spm.register( MaintenanceCacheExtension.class, new IndexSearchEngineCacheExtension() );

        // Three backup tasks are registered.
        spm.register( BackupTask.class, new BackupSettingsTask() );
        spm.register( BackupTask.class, new ConfigurationTask() );
        spm.register( BackupTask.class, new UserSettingsTask() );
    }

    @Override
    public void init( @Nonnull ServerPluginManager spm )
    {
        // A restore goes on after each restart that it requested, also without the servlet API.
        resumeRestore();
        // This check follows resumeRestore, so restores continue even when the rest of init is
        // skipped.
        if( !ServerPluginManager.IS_SERVLET_API )
        {
            return;
        }

        // Null when registerExtension returned early or did not run, in which case registered
        // handlers are not added.
        if( maintenanceServlet != null )
        {
            maintenanceServlet.addRegisteredHandlers();
        }
        new BackupSettings().initializeStoredBackups();
    }

    /**
     * Continues the restore that was running before this start. Without a restore (running or with a result not yet
     * dismissed), the backup zip named by the system property restorebackupfile is restored; a start script that
     * passes the property again on each restart does not repeat that restore.
     */
    private static void resumeRestore()
    {
        try
        {
            // Runs before the property check so that a restore continued here counts when
            // findActiveWorkspace is checked below.
            restoreCoordinator.resumeOnStartup();
            String archive = System.getProperty( "restorebackupfile" );
            // A new restore starts only for a non-blank property and no active workspace; a value
            // of only spaces is ignored, as is a repeated property while a workspace exists.
            if( archive != null && !archive.trim().isEmpty() && RestorePlanStore.findActiveWorkspace().isEmpty() )
            {
                restoreCoordinator.startImportedRestore( null );
                restoreCoordinator.startAsync();
            }
        }
        catch( IOException | RuntimeException e )
        {
            // Both IOException and runtime failures are only logged, so init still goes on to the
            // servlet handlers and stored backups.
            LOGGER.error( "The restore could not be continued or started", e );
        }
    }

    @Override
    public void reset()
    {
        // nothing to do
    }

    @Override
    public void restart()
    {
        // nothing to do
    }
}
