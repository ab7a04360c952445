package com.inet.maintenance.server.cache;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;

/**
 * Cache action for the "Index SearchEngine" cache. The action itself is disabled; downloads are handled by a separate download handler.
 */
@JsonData
public class IndexSearchEngineCacheAction extends MaintenanceCacheAction
{

    /**
     * Constructor.
     */
    public IndexSearchEngineCacheAction()
    {
        super( "indexSearchEngineCache" );
    }

    @Override
    public void updateAction()
    {
        // the action is never executed directly, downloads go through the download handler
        setEnabled( false );
    }

    @Override
    public String executeAction() throws ClientMessageException
    {
        // Always fails so a direct execute request gets a client message instead of doing
        // anything.
        throw new ClientMessageException("Downloads are handled via download handler");
    }

}
