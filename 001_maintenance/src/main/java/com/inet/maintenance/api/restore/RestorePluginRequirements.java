package com.inet.maintenance.api.restore;

import com.inet.annotations.InternalApi;

import java.util.Collection;

/**
 * Optional metadata provided in the restored backup zip. This interface is only intended to show warnings.
 *
 */
@InternalApi
public interface RestorePluginRequirements
{

    /**
     * The unique IDs of the plugins this backup requires at restore time. If any of these plugins is not active,
     * the client prompts the admin to resolve the situation.
     *
     * @return the required plugin IDs, never null
     */
    Collection<String> getRequiredActivePluginIds();
}
