/*
 * Registers the backup web API under the extension name "backup", adds the definition list and
 * results handlers, and describes it with a localized name, description, help key and icon.
 */
package com.inet.maintenance.server.backup;

import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.server.backup.webapi.definitions.BackupDefinitionListHandler;
import com.inet.maintenance.server.backup.webapi.results.BackupResultsHandler;
import com.inet.permissions.Permission;
import com.inet.plugin.webapi.api.WebAPIExtension;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * WebAPIExtension for the backup plugin.
 */
public class BackupWebAPIExtension extends WebAPIExtension
{

    /**
     * Creates a new BackupWebAPIExtension and registers the handlers.
     */
    public BackupWebAPIExtension()
    {
        // Both handlers are registered at construction, so every instance serves the same two
        // request types.
        registerRequestHandler( new BackupDefinitionListHandler() );
        registerRequestHandler( new BackupResultsHandler() );
    }


    @Override
    public @Nonnull String getExtensionName()
    {
        return "backup";
    }


    @Override
    public Permission getRequiredPermission( @Nullable HttpServletRequest request, @Nullable List<String> pathTokens )
    {
        // Every request needs the configuration permission, whatever its path tokens and even when
        // the request is null.
        return Permission.CONFIGURATION;
    }


    @Override
    public String getHelpPageKey()
    {
        return "maintenance.backup.api";
    }


    @Override
    public URL getIconURL()
    {
        // Resolved relative to the package of InetMaintenanceServerPlugin; getResource gives null
        // if the image is not on the class path.
        return InetMaintenanceServerPlugin.class.getResource( "resources/images/backup_32.png" );
    }


    @Override
    public String extensionDisplayName()
    {
        // Reuses the message key of the backup page title in the maintenance window.
        return InetMaintenanceServerPlugin.MSG.getMsg( "extension.backup.title" );
    }


    @Override
    public String extensionDescription()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "webapi.extension.backup.description" );
    }
}
