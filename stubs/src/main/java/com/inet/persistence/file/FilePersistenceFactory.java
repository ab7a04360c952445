// Stand-in for the host server's class com.inet.persistence.file.FilePersistenceFactory (the real server is not part of this project).
package com.inet.persistence.file;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;

/**
 * Finds the base path of the program data; the file persistence lives in the folder
 * {@value FilePersistence#FOLDER_NAME} below it.
 */
public class FilePersistenceFactory
{
    private FilePersistenceFactory()
    {
    }

    /**
     * @param name a host argument (the plugin passes null); the stand-in does not use it
     * @return a factory
     */
    public static FilePersistenceFactory createFilePersistenceFactory( String name )
    {
        return new FilePersistenceFactory();
    }

    /**
     * Returns the base path of the program data. The default is {@code <datadir>/appdata}; it is created if missing,
     * so that it can be compared with other paths.
     * @param withConfiguration true to apply the current configuration's {@link ConfigKey#APP_DATA_PATH} when it is
     *            set and not empty; false for the default
     * @return the absolute base path
     */
    public Path getDefaultBasePath( boolean withConfiguration )
    {
        if( withConfiguration )
        {
            String configured = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.APP_DATA_PATH.getKey(), ConfigKey.APP_DATA_PATH.getDefault() );
            if( configured != null && !configured.trim().isEmpty() )
            {
                return Path.of( configured.trim() ).toAbsolutePath().normalize();
            }
        }
        Path def = ConfigurationManager.getDataDir().resolve( "appdata" ).toAbsolutePath().normalize();
        try
        {
            Files.createDirectories( def );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
        return def;
    }
}
