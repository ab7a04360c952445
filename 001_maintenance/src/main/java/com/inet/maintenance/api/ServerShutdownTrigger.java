package com.inet.maintenance.api;

import com.inet.annotations.InternalApi;

/**
 * Inject this class to enable server shutdown in the maintenance center.
 */
@Deprecated
@InternalApi
public interface ServerShutdownTrigger
{

    /**
     * Shutdown the server
     */
    void shutdownServer();

    /**
     * Get the warning message which should be shown in the client
     *
     * @return the message
     */
    String getShutdownWarning();

}
