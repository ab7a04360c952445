package com.inet.maintenance.api.cache;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;

import javax.annotation.Nonnull;

/**
 * Interface to provide arbitrary actions to trigger for caches
 *
 */
@JsonData
public abstract class MaintenanceCacheAction
{

    private String id;
    private String title;
    private boolean enabled;

    /**
     * Kept private so that every subclass has to supply an action id; it exists only for JSON
     * deserialization.
     */
    private MaintenanceCacheAction( )
    {
    }

    /**
     * Title and enabled state stay unset (null and false) until setDefaultState, setTitle or
     * setEnabled is called.
     */
    public MaintenanceCacheAction( String cacheActionId )
    {
        id = cacheActionId;
    }

    /**
     * {@return the id of this action}
     */
    public String getId( )
    {
        return id;
    }

    /**
     * {@return the title that should be shown for this action}
     */
    public String getTitle( )
    {
        return title;
    }

    /**
     * {@return {@code true} if the action should be enabled and can be triggered}
     */
    public boolean isEnabled( )
    {
        return enabled;
    }

    /**
     * Set the enabled state
     *
     * @param cacheActionEnabled the state of the action
     */
    public void setEnabled( boolean cacheActionEnabled )
    {
        this.enabled = cacheActionEnabled;
    }

    /**
     * Set the title of the action
     *
     * @param cacheActionTitle the title for the action
     */
    public void setTitle( String cacheActionTitle )
    {
        this.title = cacheActionTitle;
    }

    /**
     * Set the default state of the action
     *
     * @param running {@code true} if the default state of the action should be running (disabled)
     */
    public void setDefaultState( boolean running )
    {
        // The flag means "currently running": a running action is disabled so it cannot be
        // triggered twice, and its title shows the running state.
        if( running )
        {
            setEnabled( false );
            setTitle( InetMaintenanceServerPlugin.MSG.getMsg( "usersAndGroupsCacheAction.title.running" ) );
        }
        else
        {
            // When not running, the action can be triggered and shows the enabled title.
            setEnabled( true );
            setTitle( InetMaintenanceServerPlugin.MSG.getMsg( "usersAndGroupsCacheAction.title.enabled" ) );
        }
    }

    /**
     * Call to update the state and title of the action.
     *
     */
    public abstract void updateAction( );

    /**
     * Executes the action and returns a {@link String} that is directly presented to the user
     * as feedback for the executed function. The returned string is expected to be localized.
     *
     * @return a localized string that can be returned directly to the user
     * @throws ClientMessageException if the function execution fails with a user visible exception
     * @see MaintenanceCacheAction#getDefaultExecuteActionMessage()
     */
    public abstract String executeAction( ) throws ClientMessageException;

    /**
     * {@return default localized message to return as success message for the user}
     */
    public static @Nonnull String getDefaultExecuteActionMessage( )
    {
        // The message key refers to a started indexer, so this default fits actions that start
        // indexing.
        return InetMaintenanceServerPlugin.MSG.getMsg( "actionresult.indexerstarted" );
    }
}
