/*
 * Resumes a paused restore by passing the id from the request to the restore coordinator. A
 * missing id, or any I/O or runtime failure, is turned into a client message.
 */
package com.inet.maintenance.server.backup.handler;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.server.backup.restore.RestoreCoordinator;
import com.inet.maintenance.server.data.backup.BackupJobUUIDRequestData;

import java.io.IOException;
import java.util.UUID;

/**
 * Continues a paused restore plan.
 */
public class ResumeRestoreHandler extends MaintenanceHandler<BackupJobUUIDRequestData, Void>
{
    /**
     * Coordinator that performs the resume; the public constructor takes the plugin's shared one.
     */
    private final RestoreCoordinator restoreCoordinator;

    /**
     * Creates a new handler.
     */
    public ResumeRestoreHandler()
    {
        this( InetMaintenanceServerPlugin.getRestoreCoordinator() );
    }

    /**
     * Creates a new handler.
     *
     * @param restoreCoordinator coordinator that owns the restore execution
     */
    ResumeRestoreHandler( RestoreCoordinator restoreCoordinator )
    {
        this.restoreCoordinator = restoreCoordinator;
    }

    @Override
    public String getMethodName()
    {
        return "maintenance_backup_resumerestore";
    }

    @Override
    public Void invoke( BackupJobUUIDRequestData t ) throws ClientMessageException
    {
        // A null request and a request without an id are both rejected before the coordinator is
        // called.
        UUID restoreId = t == null ? null : t.getId();
        if( restoreId == null )
        {
            throw new ClientMessageException( "Restore id is missing or invalid" );
        }
        try
        {
            restoreCoordinator.resumePaused( restoreId.toString() );
        }
        catch( IOException | RuntimeException ex )
        {
            // The failure is logged, then its own message is shown to the client, or a generic
            // text when it has none.
            InetMaintenanceServerPlugin.LOGGER.warn( ex );
            throw new ClientMessageException(
                    ex.getMessage() == null ? "Could not resume the restore" : ex.getMessage() );
        }
        return null;
    }
}
