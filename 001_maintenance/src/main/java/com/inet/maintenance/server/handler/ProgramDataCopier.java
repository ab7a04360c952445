package com.inet.maintenance.server.handler;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.internal.NodeRestarter;
import com.inet.logging.EventLog;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.server.data.ValidatePathResponseData.PathStatus;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.file.FilePersistence;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.SuppressFBWarnings;

/**
 * Handler for copying the ProgramData From One Path to another.
 */
public class ProgramDataCopier
{

	private static ProgramDataCopier INSTANCE;

	private Thread worker;

	private AtomicLong copiedBytes = new AtomicLong();

	private AtomicLong totalBytes = new AtomicLong();

	private AtomicLong deletedBytes = new AtomicLong();

	private String error;

	private String path;

	private boolean finished;

	private ProgramDataCopier()
	{

	}

	/**
	 * @return the unique instance for this handler
	 */
	public static synchronized ProgramDataCopier getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new ProgramDataCopier();
		}
		return INSTANCE;
	}

	/**
	 * @return true if the copy process is running, otherwise false
	 */
	public boolean isRunning()
	{
		return worker != null && worker.isAlive();
	}

	/**
	 * @return the progress in percent (from 0 - 100) of copying and deleting the data. if the data copy not running
	 *         the return value is <code>-1</code>
	 */
	public int getProgress()
	{
		if (!isRunning())
		{
			return -1;
		}
		// totalBytes is the sum of the persistence entry sizes taken before the worker starts. If
		// that sum is 0, the divisions give NaN or infinity, and the int cast turns these into 0
		// or Integer.MAX_VALUE.
		double copyProgress = copiedBytes.doubleValue() / totalBytes.doubleValue();
		double deleteProgress = deletedBytes.doubleValue() / totalBytes.doubleValue();
		// Copying is weighted as 90% of the progress and deleting as 10%. Example: with 200 bytes
		// in total, 100 copied and 0 deleted, the result is ceil(0.5 * 90) = 45.
		return (int) Math.ceil(copyProgress * 90 + deleteProgress * 10);
	}

	/**
	 * @return the latest error, that thrown an exception
	 */
	public String getError()
	{
		return error;
	}

	/**
	 * Method copy the data From Old Path to the <code>targetDir</code>.
	 * 
	 * @param targetPathStatus status of the target folder
	 * @param targetDir to the new directory, which the data should be copied
	 */
	public synchronized void start(PathStatus targetPathStatus, String targetDir)
	{
		// Only one worker may run at a time, so a second start call while one is alive is ignored
		// without any signal. The check and the start happen under the instance lock.
		if (isRunning())
		{
			return;
		}

		// path is set before the worker starts so getPath can report the target while copying. It
		// is cleared only after a run ends without error.
		this.path = targetDir;
		reset();

		// This runs on the calling thread, so the total is fixed before any bytes are counted as
		// copied.
		computeTotalSize();

		worker = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Maintenance mode is entered and event logs are closed before the data folder
					// is read, so files are not written while they are copied. The finally block
					// always leaves maintenance mode, even on error or early return.
					MaintenanceMode.start();
					EventLog.closeAll();

					Path oldPath = ((FilePersistence)Persistence.getRecoveryEnabledInstance()).getPersistenceFolder();
					// The data folder keeps its own name under the chosen target. Example: the old
					// folder /data/pd with target /mnt gives /mnt/pd.
					Path newPath = Path.of(targetDir).resolve(oldPath.getFileName());

					ArrayList<String> errors = new ArrayList<>();
					ArrayList<String> deleteErrors = new ArrayList<>();

					// A target that resolves to the data folder or lies inside it is invalid: the copy
					// would delete or recurse into its own source.
					switch (targetPathStatus == null || newPath.toAbsolutePath().normalize().startsWith(oldPath.toAbsolutePath().normalize())
							? PathStatus.INVALID : targetPathStatus)
					{
						// UNKNOWN means the target did not exist, so the whole chain is created
						// first. This case deliberately falls through into the copy.
						case UNKNOWN:
							try
							{
								Files.createDirectories(newPath);
							}
							catch (Throwable e)
							{
								InetMaintenanceServerPlugin.LOGGER.debug(e);
								error = InetMaintenanceServerPlugin.MSG
										.getMsg("programdata.createDir.error", newPath);
								return;
							}
						case EMPTY:
						case FULL:
							Files.walkFileTree(oldPath, new SimpleFileVisitor<>()
							{
								@Override
								public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
										throws IOException
								{
									Path target = newPath.resolve(oldPath.relativize(dir));
									// An existing directory at the target is removed recursively
									// before it is recreated, so stale files there do not survive.
									// If the removal leaves anything behind, deleteDirectory
									// throws and the whole walk aborts.
									if (Files.exists(target))
									{
										deleteDirectory(target);
									}
									if (!Files.exists(target))
									{
										try
										{
											Files.createDirectory(target);
										}
										catch (Throwable e)
										{
											InetMaintenanceServerPlugin.LOGGER.debug(e);
											throw new IOException(InetMaintenanceServerPlugin.MSG
													.getMsg("programdata.createDir.error", target));
										}
									}
									return FileVisitResult.CONTINUE;
								}

								@Override
								public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
										throws IOException
								{
									try
									{
										// Links are copied as links rather than followed. A
										// failure in a single file is collected and the walk goes
										// on, so every failing file is listed at once.
										Files.copy(file, newPath.resolve(oldPath.relativize(file)),
												StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES,
												LinkOption.NOFOLLOW_LINKS);

										copiedBytes.addAndGet(Files.size(file));
									}
									catch (Throwable e)
									{
										InetMaintenanceServerPlugin.LOGGER.debug(e);
										errors.add(file.toString());
									}
									return FileVisitResult.CONTINUE;
								}

								@Override
								public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException
								{
									InetMaintenanceServerPlugin.LOGGER.debug(exc);
									errors.add(file.toString());
									return FileVisitResult.CONTINUE;
								}
							});

							// Any copy error stops the run before the configuration is changed or
							// the old data is deleted. The source therefore stays intact and no
							// restart happens.
							if (errors.size() > 0)
							{
								StringBuilder sb = new StringBuilder();
								for (int i = 0; i < errors.size(); i++)
								{
									sb.append("<br>").append(errors.get(i));
									// At most 9 paths are listed. From 10 errors on, the list is
									// cut after the ninth and points to the log file.
									if (i == 8 && errors.size() >= 10)
									{
										sb.append("<br>"
												+ InetMaintenanceServerPlugin.MSG.getMsg("programdata.seelogfile"));
										break;
									}
								}
								error = InetMaintenanceServerPlugin.MSG.getMsg("programdata.copy.error", errors.size())
										+ sb.toString();
								return;
							}

							// The configuration must point to the new location before the old
							// files are deleted. Deleting first would leave the configuration
							// referring to removed data.
							rewriteConfigPaths(oldPath, newPath);

							deleteFiles(oldPath, deleteErrors);
							if (deleteErrors.size() > 0)
							{
								StringBuilder sb = new StringBuilder();
								for (int i = 0; i < deleteErrors.size(); i++)
								{
									sb.append("<br>").append(deleteErrors.get(i));
									if (i == 8 && deleteErrors.size() >= 10)
									{
										sb.append("<br>"
												+ InetMaintenanceServerPlugin.MSG.getMsg("programdata.seelogfile"));
										break;
									}
								}
								error = InetMaintenanceServerPlugin.MSG
										.getMsg("programdata.delete.error", deleteErrors.size()) + sb.toString();
								return;
							}
							break;
						// INVALID, no status or a target in the data folder: nothing is copied and no
						// restart follows.
						default:
							error = InetMaintenanceServerPlugin.MSG_CLIENT.getMsg("programdata.pathstatus.INVALID");
							return;
					}
				}
				catch (IOException | RuntimeException e)
				{
					// An unchecked failure, e.g. of a path that cannot be remapped, is reported as well.
					InetMaintenanceServerPlugin.LOGGER.debug(e);
					error = e.getMessage() != null ? e.getMessage() : e.toString();
					return;
				}
				finally
				{
					MaintenanceMode.finish();
				}
				// This is reached only when no error occurred. Every failure path returns earlier
				// and leaves finished false, and it also skips the restart.
				ProgramDataCopier.this.path = null;
				finished = true;
				NodeRestarter.restartAllServerNodes();
			}
		});
		worker.setName("Programdata Worker");
		worker.start();
	}

	/**
	 * Paths outside oldRoot, and null, are returned unchanged. Example: /data/pd/x with old root
	 * /data/pd and new root /mnt/pd becomes /mnt/pd/x.
	 */
	private static Path remapPath(Path input, Path oldRoot, Path newRoot)
	{
		if (input != null && input.startsWith(oldRoot))
		{
			InetMaintenanceServerPlugin.LOGGER.debug(input.toString());
			Path relativePath = oldRoot.relativize(input);
			InetMaintenanceServerPlugin.LOGGER.debug(relativePath.toString());
			Path outPath = newRoot.resolve(relativePath);
			InetMaintenanceServerPlugin.LOGGER.debug(outPath.toString());
			return outPath;
		}
		return input;
	}

	@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The file is being constructed using user information. However the file contents is never read or returned, but only used for path matching.")
	public static void rewriteConfigPaths(Path oldPath, Path newPath)
	{
		Configuration config = MaintenanceHelper.getCurrentConfiguration();
		// The application data path stores the parent of the data folder, not the folder itself.
		// Persistence is reset so that it picks up the new location.
		config.put(ConfigKey.APP_DATA_PATH.getKey(), newPath.getParent().toString());
		Persistence.reset();

		InetMaintenanceServerPlugin.LOGGER
				.debug("Patch the path for AdHoc data location from " + oldPath.toString() + " to "
						+ newPath.toString());

		String value = config.get(ConfigKey.ADHOC_DATALOCATION_DIRECTORY.getKey());
		if (value != null && !value.isEmpty())
		{
			Path path = remapPath(Path.of(value), oldPath, newPath);
			config.put(ConfigKey.ADHOC_DATALOCATION_DIRECTORY.getKey(), path.toString());
		}

		InetMaintenanceServerPlugin.LOGGER
				.debug("Patch the pathes for Repository from " + oldPath.toString() + " to " + newPath.toString());

		String repoString = config.get(ConfigKey.CCREPOSITORY_PATHLIST.getKey());
		StringBuilder repoSB = new StringBuilder();
		if (repoString != null && !repoString.isEmpty())
		{
			// Entries are separated by '|'. Each entry is expected to have the form location;rest.
			// Entries that do not split into exactly two parts are copied back unchanged.
			String[] repositories = repoString.split("\\|");
			for (int i = 0; i < repositories.length; i++)
			{
				// each repo string is separated by a '|'
				if (i != 0)
					repoSB.append('|');
				String singleRepo = repositories[i];
				String[] repoParts = singleRepo.split(";");
				if (repoParts.length == 2)
				{
					URI uri = null;
					try
					{
						// A location that is not valid URI syntax or has no scheme is treated as a plain
						// file path. Path.of(URI) throws if the scheme has no file system provider.
						uri = new URI(repoParts[0]);
						if (uri.getScheme() == null)
							uri = new File(repoParts[0]).toURI();
					}
					catch (URISyntaxException e)
					{
						uri = new File(repoParts[0]).toURI();
					}
					Path newRepoPath = remapPath(Path.of(uri), oldPath, newPath);
					repoSB.append(newRepoPath.toUri().toString());
					repoSB.append(";").append(repoParts[1]);
				}
				else
					repoSB.append(singleRepo);
			}
			config.put(ConfigKey.CCREPOSITORY_PATHLIST.getKey(), repoSB.toString());
		}
	}

	/**
	 * Each file is counted toward deletedBytes only after it has actually been deleted. Failures
	 * are collected rather than aborting, so as much of the old data as possible is removed.
	 */
	private void deleteFiles(Path path, ArrayList<String> deleteErrors) throws IOException
	{
		Files.walkFileTree(path, new SimpleFileVisitor<>()
		{
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
			{
				try
				{
					long length = Files.size(file);
					Files.delete(file);
					deletedBytes.addAndGet(length);
					file.toFile().deleteOnExit();
				}
				catch (Throwable e)
				{
					InetMaintenanceServerPlugin.LOGGER.debug(e);
					deleteErrors.add(file.toString());
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException
			{
				InetMaintenanceServerPlugin.LOGGER.debug(exc);
				deleteErrors.add(file.toString());
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
			{
				try
				{
					Files.delete(dir);
					dir.toFile().deleteOnExit();
				}
				catch (Throwable e)
				{
					InetMaintenanceServerPlugin.LOGGER.debug(e);
					deleteErrors.add(dir.toString());
				}
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * The first failure stops the walk. A partial delete is then reported by the existence check
	 * at the end, not by the visitor.
	 */
	private void deleteDirectory(Path path) throws IOException
	{
		Files.walkFileTree(path, new SimpleFileVisitor<>()
		{
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
			{
				try
				{
					Files.delete(file);
				}
				catch (Throwable e)
				{
					InetMaintenanceServerPlugin.LOGGER.debug(e);
					return FileVisitResult.TERMINATE;
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
			{
				try
				{
					Files.delete(dir);
				}
				catch (Throwable e)
				{
					InetMaintenanceServerPlugin.LOGGER.debug(e);
					return FileVisitResult.TERMINATE;
				}
				return FileVisitResult.CONTINUE;
			}
		});
		if (Files.exists(path))
			throw new IOException(
					InetMaintenanceServerPlugin.MSG.getMsg("programdata.target.delete.failed", path.toString()));
	}

	private void computeTotalSize()
	{
		// The total counts all entries under the persistence root, and that root is the folder
		// that the worker later walks.
		for (PersistenceEntry entry : Persistence.getRecoveryEnabledInstance().resolve("/").search("*"))
		{
			totalBytes.addAndGet(entry.size());
		}
	}

	/**
	 * @return true if the copy process was finished, otherwise false
	 */
	public boolean isFinished()
	{
		return finished;
	}

	/**
	 * Method resets all values from this handler. e.g. the progress, error, finished flag
	 */
	public void reset()
	{
		totalBytes.set(0);
		copiedBytes.set(0);
		deletedBytes.set(0);
		finished = false;
		error = null;
	}

	/**
	 * @return the target path, where the ProgramData is now copied.
	 */
	public String getPath()
	{
		return path;
	}
}
