package com.inet.maintenance.server.data;

import com.inet.annotations.JsonData;
import com.inet.maintenance.api.cache.CacheExtensionDefinition;

import java.util.ArrayList;

/**
 * Data to provide information of rebuildable cache files to the client.
 * 
 */
@JsonData
public class GetCacheEntriesResponseData
{

    /**
     * The caller's list is stored as is, not copied.
     */
    private ArrayList<CacheExtensionDefinition> cacheEntries;

    /**
     * The constructor to create new instances of {@link GetCacheEntriesResponseData}
     * 
     * @param cacheEntries a list of all rebuildable cache files currently available.
     */
    public GetCacheEntriesResponseData( ArrayList<CacheExtensionDefinition> cacheEntries )
    {
        this.cacheEntries = cacheEntries;
    }

    /**
     * @return a list of all available caches.
     */
    public ArrayList<CacheExtensionDefinition> getCacheEntries()
    {
        return cacheEntries;
    }
}
