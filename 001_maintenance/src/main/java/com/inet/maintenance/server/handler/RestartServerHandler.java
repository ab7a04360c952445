/*
 * Exposes a maintenance method that asks the configuration layer to restart the server. It does so
 * only when the restart.exitcode system property holds an integer.
 */
package com.inet.maintenance.server.handler;

import com.inet.config.structure.ConfigStructure;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.MaintenanceHandler;

/**
 * Handler to restart the server.
 */
public class RestartServerHandler extends MaintenanceHandler<Void, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "maintenance_restartserver";
    }

    /**
     * Restarts the server
     * 
     * @throws ClientMessageException if an error occurs
     */
    public Void restart( Void data ) throws ClientMessageException
    {
        try
        {
            // Parsing is a precondition. An unset or non-numeric property makes Integer.valueOf
            // throw, so restartServer is skipped and the catch absorbs it.
            Integer.valueOf( System.getProperty( "restart.exitcode" ) );
            ConfigStructure.restartServer();
        }
        catch( Throwable ex )
        {
            //
        }
        // Callers get null whether or not the restart ran, because any throwable is absorbed
        // above.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke( Void data ) throws ClientMessageException
    {
        return restart( data );
    }

}
