/*
 * Classifies a user-entered directory for moving the program data. Blank, unparsable or relative
 * paths, paths inside the persistence folder or equal to its parent, and existing non-directories
 * are INVALID. An existing directory is FULL or EMPTY by whether it has any entry, and a missing
 * path is UNKNOWN.
 */
package com.inet.maintenance.server.handler;

import com.inet.maintenance.server.data.ValidatePathRequestData;
import com.inet.maintenance.server.data.ValidatePathResponseData;
import com.inet.maintenance.server.data.ValidatePathResponseData.PathStatus;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Handler to check if a path exists and if the directory is empty or not.
 */
public class ValidatePathHandler extends ServiceMethod<ValidatePathRequestData, ValidatePathResponseData>
{

	@Override
	public short getMethodType()
	{
		return 1;
	}

	@Override
	public String getMethodName()
	{
		return "maintenance_validatepath";
	}

	public ValidatePathResponseData validatePath(HttpServletRequest req, HttpServletResponse response,
			ValidatePathRequestData validateRequest) throws IOException
	{
		String path = validateRequest.getPath();
		if (path == null || path.isEmpty())
		{
			return new ValidatePathResponseData(PathStatus.INVALID);
		}
		Path dir;
		try
		{
			// Path.of throws on characters the file system rejects; such input is reported as
			// INVALID instead of an error.
			dir = Path.of(validateRequest.getPath()).normalize();
		}
		catch (Exception e)
		{
			return new ValidatePathResponseData(PathStatus.INVALID);
		}
		// relative path is not allowed
		if (dir.getRoot() == null)
		{
			return new ValidatePathResponseData(PathStatus.INVALID);
		}
		PathStatus status;
		// do not allow a path inside the persistence folder or its parent folder
		Persistence persistence = Persistence.getRecoveryEnabledInstance();
		if (persistence instanceof FilePersistence)
		{
			Path persistentFolder = ((FilePersistence)persistence).getPersistenceFolder();
			// The parent is refused because the copier places the data in a subfolder of the
			// target named like the current folder, which would be the current folder itself. The
			// check applies only to file persistence.
			if (dir.toAbsolutePath().startsWith(persistentFolder.toAbsolutePath())
					|| dir.toAbsolutePath().equals(persistentFolder.getParent()))
			{
				return new ValidatePathResponseData(PathStatus.INVALID);
			}
		}
		if (Files.exists(dir))
		{
			if (!Files.isDirectory(dir))
			{
				status = PathStatus.INVALID;
			}
			else
			{
				try (Stream<Path> entries = Files.list(dir))
				{
					// Any single entry, hidden file or subfolder included, makes the directory
					// FULL.
					status = entries.count() > 0 ? PathStatus.FULL : PathStatus.EMPTY;
				}
			}
		}
		else
		{
			// The copier creates an UNKNOWN target before copying into it.
			status = PathStatus.UNKNOWN;
		}
		return new ValidatePathResponseData(status);
	}

	@Override
	public ValidatePathResponseData invoke(HttpServletRequest request, HttpServletResponse response,
			ValidatePathRequestData parameter) throws IOException
	{
		return validatePath(request, response, parameter);
	}
}
