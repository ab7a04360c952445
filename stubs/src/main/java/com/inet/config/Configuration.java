// Stand-in for the host server's class com.inet.config.Configuration (the real server is not part of this project).
package com.inet.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

/**
 * A configuration: key/value pairs kept in memory and in a properties file.
 * Every {@link #put} also writes the file, so a change survives a restart without {@link #flush()}.
 */
public class Configuration
{
    private final String     name;

    private final int        scope;

    private final Path       file;

    private final Properties values = new Properties();

    /**
     * Creates a configuration bound to a file and loads the file when it exists.
     * @param name the name of the configuration
     * @param scope the scope, see {@link ConfigurationManager#getScopeName(int)}
     * @param file the properties file
     * @throws IOException if the existing file cannot be read
     */
    public Configuration( String name, int scope, Path file ) throws IOException
    {
        this.name = name;
        this.scope = scope;
        this.file = file;
        if( Files.isRegularFile( file ) )
        {
            try( InputStream in = Files.newInputStream( file ) )
            {
                values.load( in );
            }
        }
    }

    /**
     * @param key the key
     * @return the value or null
     */
    public synchronized String get( String key )
    {
        return values.getProperty( key );
    }

    /**
     * @param key the key
     * @param def the value when the key is not set
     * @return the value or def
     */
    public synchronized String get( String key, String def )
    {
        return values.getProperty( key, def );
    }

    /**
     * Sets a value and writes the file.
     * @param key the key
     * @param value the value; null removes the key
     */
    public synchronized void put( String key, String value )
    {
        if( value == null )
        {
            values.remove( key );
        }
        else
        {
            values.setProperty( key, value );
        }
        try
        {
            write();
        }
        catch( IOException e )
        {
            throw new IllegalStateException( "Could not write the configuration " + file, e );
        }
    }

    /**
     * @return a copy of all values
     */
    public synchronized Properties getProperties()
    {
        Properties copy = new Properties();
        copy.putAll( values );
        return copy;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the scope
     */
    public int getScope()
    {
        return scope;
    }

    /**
     * Writes the values to the file.
     * @throws BackingStoreException if the file cannot be written
     */
    public synchronized void flush() throws BackingStoreException
    {
        try
        {
            write();
        }
        catch( IOException e )
        {
            throw new BackingStoreException( e );
        }
    }

    private void write() throws IOException
    {
        Files.createDirectories( file.toAbsolutePath().getParent() );
        try( OutputStream out = Files.newOutputStream( file ) )
        {
            values.store( out, "configuration " + name );
        }
    }
}
