// Stand-in for the host server's class com.inet.config.ConfigurationManager (the real server is not part of this project).
package com.inet.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

/**
 * Holds the one current configuration, kept in {@code <dataDir>/configuration.properties}.
 */
public class ConfigurationManager
{
    /** The scope of the current configuration. */
    private static final int            SCOPE_SYSTEM = 0;

    private static final String[]       SCOPE_NAMES  = { "System" };

    private static ConfigurationManager instance;

    private final Path                  dataDir;

    private final Configuration         current;

    private ConfigurationManager( Path dataDir ) throws IOException
    {
        this.dataDir = dataDir;
        this.current = new Configuration( "Default", SCOPE_SYSTEM, dataDir.resolve( "configuration.properties" ) );
    }

    /**
     * Binds the configuration to {@code <dataDir>/configuration.properties} (loaded if present). Called by the start.
     * @param dataDir the data folder
     */
    public static synchronized void init( Path dataDir )
    {
        try
        {
            instance = new ConfigurationManager( dataDir.toAbsolutePath().normalize() );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * @return the manager; without {@link #init(Path)} it uses the system property "standin.datadir" (default ./data)
     */
    public static synchronized ConfigurationManager getInstance()
    {
        if( instance == null )
        {
            init( Path.of( System.getProperty( "standin.datadir", "./data" ) ) );
        }
        return instance;
    }

    /**
     * @return the data folder
     */
    public static Path getDataDir()
    {
        return getInstance().dataDir;
    }

    /**
     * The stand-in has no recovery configuration.
     * @return always null
     */
    public static String getRecoveryConfiguration()
    {
        return null;
    }

    /**
     * @param scope a scope
     * @return its name
     */
    public static String getScopeName( int scope )
    {
        if( scope < 0 || scope >= SCOPE_NAMES.length )
        {
            throw new IllegalArgumentException( "Unknown scope " + scope );
        }
        return SCOPE_NAMES[scope];
    }

    /**
     * @param name the name of a configuration
     * @return the current configuration when the name matches, else null
     */
    public Configuration get( String name )
    {
        return current.getName().equals( name ) ? current : null;
    }

    /**
     * @return the current configuration
     */
    public Configuration getCurrent()
    {
        return current;
    }
}
