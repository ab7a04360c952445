package com.inet.maintenance.server.backup.handler;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.server.backup.restore.RestoreCoordinator;
import com.inet.maintenance.server.data.backup.BackupJobUUIDRequestData;

import java.io.IOException;
import java.util.UUID;

/**
 * Handler that dismisses a restore result that is currently shown to the user.
 */
public class DismissRestoreHandler extends MaintenanceHandler<BackupJobUUIDRequestData, Void>
{

    private final RestoreDismissal dismissal;

    /**
     * Default constructor.
     */
    public DismissRestoreHandler()
    {
        this( InetMaintenanceServerPlugin.getRestoreCoordinator() );
    }

    /**
     * Create a new instance.
     *
     * @param restoreCoordinator the coordinator used to dismiss the restore result
     */
    public DismissRestoreHandler( RestoreCoordinator restoreCoordinator )
    {
        // Wraps the coordinator in a dismissal so tests can pass a RestoreDismissal directly
        // through the package-private constructor.
        this( dismissalFor( restoreCoordinator ) );
    }

    private static RestoreDismissal dismissalFor( RestoreCoordinator restoreCoordinator )
    {
        // Checked here because the lambda would otherwise fail only later, when a dismissal is
        // attempted.
        if( restoreCoordinator == null )
            throw new IllegalArgumentException( "Restore coordinator must not be null" );
        return restoreId -> restoreCoordinator.dismissRestore( restoreId );
    }

    DismissRestoreHandler( RestoreDismissal restoreDismissal )
    {
        if( restoreDismissal == null )
            throw new IllegalArgumentException( "Restore dismissal must not be null" );
        this.dismissal = restoreDismissal;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getMethodName()
    {
        return "maintenance_backup_dismissrestore";
    }

    /**
     * Dismiss the restore result with the given id.
     *
     * @param restoreId the restore id to dismiss
     * @return Nothing
     * @throws ClientMessageException if the restore result could not be dismissed
     */
    public Void dismissRestore( BackupJobUUIDRequestData restoreId ) throws ClientMessageException
    {
        // Both a null request and a request without an id end in the same client message.
        UUID resolvedRestoreId = restoreId == null ? null : restoreId.getId();
        if( resolvedRestoreId == null )
            throw new ClientMessageException( "Restore id is missing or invalid" );

        try
        {
            dismissal.dismiss( resolvedRestoreId.toString() );
        }
        catch( IOException e )
        {
            InetMaintenanceServerPlugin.LOGGER.warn( e );
            // The IOException message is passed to the client when present, with a fixed fallback
            // text when it is null.
            throw new ClientMessageException( e.getMessage() == null ? "Could not dismiss restore result" : e.getMessage() );
        }
        return null;
    }

    /**
     * @inheritDoc
     */
    @Override
    public Void invoke( BackupJobUUIDRequestData data ) throws ClientMessageException
    {
        return dismissRestore( data );
    }

    /**
     * Package-private seam that lets the dismissal be replaced without a RestoreCoordinator.
     */
    @FunctionalInterface
    interface RestoreDismissal
    {
        void dismiss( String restoreId ) throws IOException;
    }
}
