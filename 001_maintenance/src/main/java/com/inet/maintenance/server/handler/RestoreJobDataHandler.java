/*
 * Validates a restore request from the browser and hands it to a restore coordinator, which sets
 * up the restore and then runs it in the background. restoreJobData looks up the backup job by id,
 * checks the chosen task keys against the job's task manifest, builds a confirmation from the
 * request flags, and calls the starter. Each failure becomes a ClientMessageException. The starter
 * binds one coordinator at construction, so startRestore and startAsync always go to the same
 * coordinator.
 */
package com.inet.maintenance.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.api.backup.BackupTaskCompletionStatus;
import com.inet.maintenance.api.backup.BackupTaskManifest;
import com.inet.maintenance.api.backup.BackupTaskManifestEntry;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.backup.restore.RestoreCoordinator;
import com.inet.maintenance.server.backup.restore.RestoreCoordinator.RestoreConfirmation;
import com.inet.maintenance.server.data.RestoreJobDataRequestData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts a background restore and returns immediately after the restore session was initialized.
 */
public class RestoreJobDataHandler extends MaintenanceHandler<RestoreJobDataRequestData, Void>
{

	/**
	 * Starts a restore of the selected tasks of a backup job.
	 */
	@FunctionalInterface
	interface RestoreStarter
	{
		/**
		 * Receives only task keys that already passed selectRestoreTasks; anything it throws is
		 * logged and reported to the client.
		 */
		void start(BackupJob job, Collection<String> selectedTaskKeys, RestoreConfirmation confirmation)
				throws Exception;
	}

	private final RestoreStarter restoreStarter;

	public RestoreJobDataHandler()
	{
		this(InetMaintenanceServerPlugin.getRestoreCoordinator());
	}

	public RestoreJobDataHandler(RestoreCoordinator restoreCoordinator)
	{
		// A missing coordinator fails at construction rather than on the first restore request.
		if (restoreCoordinator == null)
			throw new IllegalArgumentException("Restore coordinator must not be null");
		// startAsync runs only after startRestore returns; if startRestore throws, no background
		// run starts.
		this.restoreStarter = (job, selectedTaskKeys, confirmation) -> {
			restoreCoordinator.startRestore(job, selectedTaskKeys, confirmation);
			restoreCoordinator.startAsync();
		};
	}

	@Override
	public String getMethodName()
	{
		return "maintenance_backup_restorejobdata";
	}

	@Override
	public Void invoke(RestoreJobDataRequestData parameter) throws ClientMessageException
	{
		return restoreJobData(parameter);
	}

	/**
	 * Method to trigger a restore of the given id.
	 * 
	 * @param data the restore request containing the id for the backup entry
	 * @throws ClientMessageException if an error occurs to inform the admin in the browser
	 */
	public Void restoreJobData(RestoreJobDataRequestData data) throws ClientMessageException
	{
		if (data == null)
			throw new ClientMessageException("Restore request data is missing");

		BackupJob job = BackupSettings.backupJobForUUID(data.getId());
		if (job == null)
		{
			throw new ClientMessageException(InetMaintenanceServerPlugin.MSG.getMsg("backup.restore.jobnotfound")); // NON-NLS
		}

		List<String> selectedTaskKeys;
		try
		{
			selectedTaskKeys = selectRestoreTasks(job, data.getTasks());
		}
		catch (IOException e)
		{
			// The validation message goes to the admin unchanged; the generic text is used only
			// when the message is null.
			throw new ClientMessageException(e.getMessage() == null ? "The selected restore tasks are invalid"
					: e.getMessage());
		}

		try
		{
			restoreStarter.start(job, selectedTaskKeys, buildRestoreConfirmation(data));
		}
		catch (Exception e)
		{
			InetMaintenanceServerPlugin.LOGGER.error(e);
			throw new ClientMessageException(e.getMessage() == null ? "Could not start restore" : e.getMessage());
		}
		return null;
	}

	private RestoreConfirmation buildRestoreConfirmation(RestoreJobDataRequestData data)
	{
		RestoreConfirmation confirmation = new RestoreConfirmation();
		String reason = data.getConfirmationReason();
		// Each flag adds its confirmation independently, and the same reason text goes to every
		// confirmation that takes one.
		if (data.isWithoutSafetyBackup())
			confirmation.continueWithoutSafetyBackup();
		if (data.isConfirmSafetyBackupFailure())
			confirmation.confirmSafetyBackupFailure(reason);
		if (data.isConfirmLowStorage())
			confirmation.confirmLowStorage(reason);
		if (data.isConfirmDegradedStaging())
			confirmation.confirmStaging(reason);
		return confirmation;
	}

	/**
	 * Validates user task selection before any restore worker is started.
	 *
	 * If the job has no task manifest, it is normalized from the backup content path. FAILED tasks are always
	 * rejected.
	 */
	static List<String> selectRestoreTasks(BackupJob job, Collection<String> selectedTaskKeys) throws IOException
	{
		if (selectedTaskKeys == null || selectedTaskKeys.isEmpty())
			throw new IOException("At least one restore task must be selected");

		BackupTaskManifest taskManifest = job.getTaskManifest();
		if (taskManifest == null)
		{
			// A job without a stored manifest gets one derived from its content path; without that
			// path there is nothing to derive from.
			if (job.getContentInformation() == null || job.getContentInformation().getPath() == null)
				throw new IOException("The backup has no canonical task manifest");
			taskManifest = BackupSettings.normalizeTaskManifest(job, Path.of(job.getContentInformation().getPath()));
		}
		// Checked again because normalization may still yield null or a manifest with no tasks.
		if (taskManifest == null || taskManifest.getTasks().isEmpty())
			throw new IOException("The backup has no canonical task manifest");

		Set<String> manifestTaskKeys = new HashSet<>();
		for (BackupTaskManifestEntry task : taskManifest.getTasks())
		{
			// Set.add returns false on a repeated key, so a duplicate manifest key counts as
			// malformed, like a blank key or a missing status.
			if (task == null || task.getTaskKey() == null || task.getTaskKey().trim().isEmpty()
					|| !manifestTaskKeys.add(task.getTaskKey()) || task.getCompletionStatus() == null)
				throw new IOException("The backup task manifest is malformed");
			BackupSettings.validateTaskKey(task.getTaskKey());
		}

		Set<String> selection = new HashSet<>();
		List<String> result = new ArrayList<>();
		for (String selectedTaskKey : selectedTaskKeys)
		{
			// Whitespace is refused, not trimmed: " db" fails because it differs from its trimmed
			// form "db".
			if (selectedTaskKey == null || selectedTaskKey.trim().isEmpty()
					|| !selectedTaskKey.equals(selectedTaskKey.trim())
					|| !selection.add(selectedTaskKey))
			{
				throw new IOException("The restore task selection contains a blank or duplicate task key");
			}
			BackupSettings.validateTaskKey(selectedTaskKey);
			BackupTaskManifestEntry taskEntry = taskManifest.getTask(selectedTaskKey);
			if (taskEntry == null)
			{
				throw new IOException("Restore task is not present in the backup manifest: " + selectedTaskKey);
			}
			// Only FAILED is rejected; any other completion status may be restored.
			if (taskEntry.getCompletionStatus() == BackupTaskCompletionStatus.FAILED)
			{
				throw new IOException("Restore task is marked FAILED in the backup manifest: " + selectedTaskKey);
			}
			result.add(selectedTaskKey);
		}

		// The list keeps the order of the caller's selection and cannot be changed by the starter.
		return Collections.unmodifiableList(result);
	}
}
