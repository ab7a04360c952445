/*
 * Classifies a client-supplied path for the maintenance UI as INVALID, UNKNOWN, EMPTY or FULL.
 * validatePath first checks, in order, that the string is non-empty, that it parses, that it is
 * absolute and that it lies outside the file persistence folder. Only then does it inspect the
 * file system. invoke just delegates to it.
 */
package com.inet.maintenance.server.handler;

import com.inet.maintenance.server.data.ValidatePathRequestData;
import com.inet.maintenance.server.data.ValidatePathResponseData;
import com.inet.maintenance.server.data.ValidatePathResponseData.PathStatus;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * This method is a service call from the client that validates a path.
 */
public class ValidatePathMethod extends ServiceMethod<ValidatePathRequestData, ValidatePathResponseData>
{
    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "maintenance_validatepath";
    }

    /**
     * Validates the given path.
     *
     * @param request the request
     * @param response the response
     * @param json the request data with the path
     * @return the type of the path
     * @throws IOException if the directory can not be listed
     */
    public ValidatePathResponseData validatePath( HttpServletRequest request, HttpServletResponse response, ValidatePathRequestData json )
        throws IOException
    {
        String path = json.getPath();
        if( path == null || path.isEmpty() )
        {
            return new ValidatePathResponseData( PathStatus.INVALID );
        }
        Path realPath = null;
        try
        {
            // Paths.get throws InvalidPathException for strings the platform cannot parse, and the
            // catch maps that to INVALID instead of letting it reach the client.
            realPath = Paths.get( json.getPath() );
        }
        catch( Exception e )
        {
            return new ValidatePathResponseData( PathStatus.INVALID );
        }
        // A path without a root is relative, for example backups rather than /backups or
        // C:\backups, and toAbsolutePath would resolve it against the server's working directory,
        // so it is rejected.
        if( realPath.getRoot() == null )
        {
            return new ValidatePathResponseData( PathStatus.INVALID );
        }
        Persistence persistence = Persistence.getRecoveryEnabledInstance();
        // The persistence check runs only for file-based persistence. startsWith compares whole
        // path components, so with a folder of /data/persistence the paths /data/persistence and
        // /data/persistence/x are refused, as is the parent /data itself, while /data/other
        // passes.
        if( persistence instanceof FilePersistence )
        {
            Path persistencePath = ( (FilePersistence)persistence ).getPersistenceFolder();
            Path absolutePath = realPath.toAbsolutePath();
            if( absolutePath.startsWith( persistencePath.toAbsolutePath() ) || absolutePath.equals( persistencePath.getParent() ) )
            {
                return new ValidatePathResponseData( PathStatus.INVALID );
            }
        }
        PathStatus type;
        if( Files.exists( realPath ) )
        {
            if( !Files.isDirectory( realPath ) )
            {
                type = PathStatus.INVALID;
            }
            else
            {
                // Files.list returns a stream that holds an open directory handle, so
                // try-with-resources closes it; a directory that cannot be listed throws
                // IOException to the caller.
                try( Stream<Path> entries = Files.list( realPath ) )
                {
                    type = entries.count() > 0 ? PathStatus.FULL : PathStatus.EMPTY;
                }
            }
        }
        else
        {
            // A path that does not exist yet is reported as UNKNOWN rather than INVALID.
            type = PathStatus.UNKNOWN;
        }
        return new ValidatePathResponseData( type );
    }

    @Override
    public ValidatePathResponseData invoke( HttpServletRequest request, HttpServletResponse response, ValidatePathRequestData json ) throws IOException
    {
        return validatePath( request, response, json );
    }

}
