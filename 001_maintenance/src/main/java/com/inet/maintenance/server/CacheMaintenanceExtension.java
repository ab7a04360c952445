/*
 * Adds the cache overview page to the maintenance window and offers it only while some plugin
 * registers a cache extension.
 */
package com.inet.maintenance.server;

import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceExtension;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.plugin.ServerPluginManager;

/**
 * Shows the cache overview page in the maintenance window.
 *
 */
public class CacheMaintenanceExtension implements MaintenanceExtension
{

    @Override
    public String getId()
    {
        return "cache";
    }


    @Override
    public String getName()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "extension.cache.title" );
    }


    @Override
    public String getHtmlPage()
    {
        return "cache/cache.html";
    }


    @Override
    public String getHelpKey()
    {
        return "cache";
    }


    /**
     * Returns if this extension should be enabled
     */
    @Override
    public boolean isActive() {
        // True only when the plugin manager returns at least one MaintenanceCacheExtension; with
        // none registered the page reports itself inactive, as it would have no caches to list.
        return ServerPluginManager.getInstance().get(MaintenanceCacheExtension.class).size() > 0;
    }
}
