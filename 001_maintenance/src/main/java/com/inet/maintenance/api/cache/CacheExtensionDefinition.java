package com.inet.maintenance.api.cache;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;

/**
 * Definition that is used on the client to display data about a cache
 */
@JsonData
public class CacheExtensionDefinition
{
    /**
     * Title, description and details are passed to the client as given; the getters return the
     * HTML or text unchanged.
     */
    private String title;

    private String description;

    private String detailsMessage;

    private String detailsLink;

    /**
     * Tells the client whether to keep polling this cache for updated title and progress.
     */
    private boolean needsPolling;

    /**
     * Expected range is 0 (started) to 100 (finished); the constructor does not check it.
     */
    private int progress;

    private MaintenanceCacheAction cacheAction;

    /**
     * Left out of the JSON when null, so the constructor without a template sends no template
     * field.
     */
    @JsonExcludeNull
    private String additionalTemplate;

    /**
     * No-argument constructor for JSON deserialization only; callers must use one of the public
     * constructors.
     */
    private CacheExtensionDefinition( ){ }

    public CacheExtensionDefinition( String title, String description, String detailsMessage, String detailsLink, boolean needsPolling, int progress,
                                     MaintenanceCacheAction cacheAction )
    {
        // Delegates with a null additional template, which the JSON output then omits.
        this(title, description, detailsMessage, detailsLink, needsPolling, progress, cacheAction, null);
    }

    public CacheExtensionDefinition( String title, String description, String detailsMessage, String detailsLink, boolean needsPolling, int progress,
                                     MaintenanceCacheAction cacheAction, String additionalTemplate )
    {
        this.title = title;
        this.description = description;
        this.detailsMessage = detailsMessage;
        this.detailsLink = detailsLink;
        this.needsPolling = needsPolling;
        this.progress = progress;
        this.cacheAction = cacheAction;
        this.additionalTemplate = additionalTemplate;
    }

    /**
     * The html representation of the title that is shown in the cache overview in
     * {@code maintenance/cache}
     *
     * @return the title of the cache
     */
    public String getTitle( )
    {
        return title;
    }


    /**
     * The html representation of the description that is shown in the cache overview in
     * {@code maintenance/cache}
     *
     * @return the description of the cache
     */
    public String getDescription( )
    {
        return description;
    }


    /**
     * The message to show in the detailed view in {@code maintenance/cache}
     *
     * @return the text that is shown in the detailed view
     */
    public String getDetailsMessage( )
    {
        return detailsMessage;
    }


    /**
     * The link to an admin page with further details about this cache
     *
     * @return the link to further details
     */
    public String getDetailsLink( )
    {
        return detailsLink;
    }


    /**
     * If the server should continue to call {@link com.inet.maintenance.api.cache.MaintenanceCacheExtension#getTitle()}
     * periodically change (e.g. a never indexing cache), so the client can continue to poll the updated content
     * together with {@link com.inet.maintenance.api.cache.MaintenanceCacheExtension#getProgress()} to get information to the admin.
     *
     * @return {@code true} to indicate that this cache can be changed
     */
    public boolean isNeedsPolling( )
    {
        return needsPolling;
    }


    /**
     * The progress between 0(started) and 100(finished) of the cache. If {@code needsPolling} is set to {@code false},
     * this method is only called once. This method might get called even if {@code needsPolling} is set to {@code false}.
     *
     * @return a number between 0 and 100
     */
    public int getProgress( )
    {
        return progress;
    }


    /**
     * Returns the {@link MaintenanceCacheAction} to trigger actions.
     *
     * @return the action of the cache
     */
    public MaintenanceCacheAction getCacheAction( )
    {
        return cacheAction;
    }
}
