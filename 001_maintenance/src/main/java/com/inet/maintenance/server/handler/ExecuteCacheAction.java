package com.inet.maintenance.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.server.data.ExecuteCacheActionRequestData;
import com.inet.maintenance.server.data.ExecuteCacheActionResponseData;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Executes a cache action from a registered {@link MaintenanceCacheAction}.
 */
public class ExecuteCacheAction extends ServiceMethod<ExecuteCacheActionRequestData, ExecuteCacheActionResponseData>
{

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public String getMethodName()
    {
        return "maintenance_cache_executeaction";
    }

    /**
     * Executes the action.
     *
     * @param request servlet request
     * @param response servlet response
     * @param data request data containing the ID of the action to execute
     * @return response information
     * @throws IOException if service method fails
     */
    public ExecuteCacheActionResponseData executeAction( final HttpServletRequest request, final HttpServletResponse response,
            final ExecuteCacheActionRequestData data ) throws IOException
    {
        // The first registered action whose ID matches is run; the plugin list is assumed to be
        // non-null.
        for( MaintenanceCacheAction action : ServerPluginManager.getInstance().get( MaintenanceCacheAction.class ) )
        {
            if( action.getId().equals( data.getId() ) )
            {
                return new ExecuteCacheActionResponseData( action.executeAction() );
            }
        }
        // Thrown when no registered action has the requested ID.
        throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "error.cache.noaction" ) );
    }

    @Override
    public ExecuteCacheActionResponseData invoke( final HttpServletRequest request, final HttpServletResponse response, final ExecuteCacheActionRequestData data ) throws IOException
    {
        return executeAction( request, response, data );
    }

}
