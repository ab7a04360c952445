/*
 * Describes the index search engines as one entry on the maintenance cache page, with no action of
 * its own. The details text counts the registered search engine names and lists them sorted and
 * normalized. The other getters report no link, no polling and no progress value, and name the
 * extra template indexsearchenginecache.
 */
package com.inet.maintenance.server.cache;

import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.search.index.IndexSearchEngine;

import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Extension for index search engine to be included in maintenance page cache handling
 *
 */
public class IndexSearchEngineCacheExtension implements MaintenanceCacheExtension
{

    @Override
    public MaintenanceCacheAction getCacheAction()
    {
        return null;
    }

    @Override
    public String getTitle()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "indexSearchEngineCache.title" );
    }

    @Override
    public String getDescription()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "indexSearchEngineCache.description" );
    }

    @Override
    public String getDetailsMessage()
    {
        var searchEngineNames = IndexSearchEngine.getSearchEngineNames();

        // With no registered engines, a separate message key is used instead of a count of zero.
        if( searchEngineNames.isEmpty() )
        {
            return InetMaintenanceServerPlugin.MSG.getMsg( "indexSearchEngineCache.details.none" );
        }

        // Names are sorted before they are normalized. Each character outside letters, digits,
        // dot, underscore and hyphen becomes an underscore, and the first character is
        // upper-cased, so "user index" becomes "User_index".
        String searchEngineList = searchEngineNames.stream()
                                                   .sorted()
                                                   .map( name -> {
                                                       // upper case the first letter of each name
                                                       String sanitized = name
                                                               // replace all not allowed characters
                                                               .replaceAll( "[^a-zA-Z0-9._-]", "_" );
                                                       return sanitized.substring( 0, 1 ).toUpperCase()
                                                               + sanitized.substring( 1 );
                                                   } )
                                                   .collect( Collectors.joining( ", " ) );

        // The count comes from the original collection, so two names that normalize to the same
        // text are still counted twice.
        return InetMaintenanceServerPlugin.MSG.getMsg( "indexSearchEngineCache.details", searchEngineNames.size(),
                                                       searchEngineList );
    }

    @Override
    public String getDetailsLink()
    {
        return null;
    }

    @Override
    public boolean getNeedsPolling()
    {
        return false;
    }

    @Override
    public int getProgress()
    {
        // Returns -1 rather than a value from 0 to 100, which matches polling being off.
        return -1;
    }

    @Override
    public @Nullable String getAdditionalTemplate()
    {
        return "indexsearchenginecache";
    }

}
