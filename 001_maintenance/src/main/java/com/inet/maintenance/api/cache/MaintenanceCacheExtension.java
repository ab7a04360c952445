package com.inet.maintenance.api.cache;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

/**
 * Interface to provide arbitrary caches that should be shown in the maintenance overview in
 * {@code maintenance/cache}
 */
@InternalApi
public interface MaintenanceCacheExtension
{

    /**
     * Get optional action to trigger actions.
     *
     * @return the action for the title value, e.g. start and stop indexing
     */
    MaintenanceCacheAction getCacheAction( );


    /**
     * The html representation of the title that is shown in the cache overview in
     * {@code maintenance/cache}
     *
     * @return the title of the cache
     */
    String getTitle( );


    /**
     * The html representation of the description that is shown in the cache overview in
     * {@code maintenance/cache}
     *
     * @return the description of the cache
     */
    String getDescription( );


    /**
     * The message to show in the detailed view in {@code maintenance/cache}
     *
     * @return the text that is shown in the detailed view
     */
    String getDetailsMessage( );


    /**
     * The link to an admin page with further details about this cache
     *
     * @return the link to further details
     */
    String getDetailsLink( );



    /**
     * If the server should continue to call {@link MaintenanceCacheExtension#getTitle()}
     * periodically change (e.g. a never indexing cache), so the client can continue to poll the updated content
     * together with {@link MaintenanceCacheExtension#getProgress()} to get information to the admin.
     *
     * @return {@code true} to indicate that this cache can be changed
     */
    boolean getNeedsPolling( );


    /**
     * If the cache has additional information that has to be rendered in the client
     *
     * @return some url to the liquid app
     */
    default @Nullable String getAdditionalTemplate( )
    {
        // Null means there is no extra client template to render.
        return null;
    }


    /**
     * The progress between 0(started) and 100(finished) of the cache. If {@code needsPolling} is set to {@code false},
     * this method is only called once. This method might get called even if {@code needsPolling} is set to {@code false}.
     *
     * @return a number between 0 and 100
     */
    int getProgress( );
}
