/*
 * Exposes a maintenance method that asks the restore coordinator to discard a restore that was set
 * up but never started, then restarts all server nodes; a failure in either step becomes a client
 * message.
 */
package com.inet.maintenance.server.handler;

import com.inet.config.internal.NodeRestarter;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.server.backup.restore.RestoreCoordinator;

/**
 * Handler to call, after restore was done.
 */
public class RestartAfterRestoreHandler extends MaintenanceHandler<Void, Void>
{

	@Override
	public String getMethodName()
	{
		return "maintenance_restartserver";
	}

	/**
	 * Cleans up an interrupted restore and restarts the server
	 *
	 * @return null object reference
	 */
	public Void restartAfterCleanup(Void nothing) throws ClientMessageException
	{
		RestoreCoordinator restoreCoordinator = InetMaintenanceServerPlugin.getRestoreCoordinator();
		try
		{
			// The restart is reached only when the discard returns normally; if it throws, no node
			// is restarted.
			restoreCoordinator.discardIfUnstarted();
			NodeRestarter.restartAllServerNodes();
		}
		catch (Exception e)
		{
			throw new ClientMessageException(
					"The interrupted restore could not be cleaned up before restart: " + e.getMessage());
		}
		return null;
	}

	@Override
	public Void invoke(Void parameter) throws ClientMessageException
	{
		return restartAfterCleanup(parameter);
	}
}
