// Stand-in for the host server's class com.inet.plugin.ServerPluginDescription (the real server is not part of this project).
package com.inet.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.inet.logging.Logger;
import com.inet.plugin.fs.ResourceFile;
import com.inet.shared.utils.Version;

/**
 * Id, version, dependencies and location of a plugin.
 */
public class ServerPluginDescription
{
    private final String              id;

    private final String              versionString;

    private final Version             version;

    private final Map<String, String> dependencies;

    private final ResourceFile        location;

    /**
     * @param id the plugin id
     * @param version the version, e.g. "26.10.0"
     * @param dependencies the required plugin ids, each with the required version or null
     * @param location the plugin's file or folder, or null if unknown
     * @throws IllegalArgumentException if the version is no dotted number
     */
    public ServerPluginDescription( String id, String version, Map<String, String> dependencies, ResourceFile location )
    {
        this.id = id;
        this.versionString = version;
        this.version = new Version( version );
        this.dependencies = new LinkedHashMap<>( dependencies );
        this.location = location;
    }

    /**
     * Reads the description of a plugin archive from its entry "plugin.properties" with the keys "id", "version"
     * and "dependencies" (entries separated by ';', each "id" or "id/version").
     * @param zip the archive
     * @param arg a host argument (the plugin passes null); the stand-in does not use it
     * @param log where to report an unreadable archive, or null
     * @return the description, or null if the file is no readable plugin archive
     */
    public static ServerPluginDescription create( ResourceFile zip, Object arg, Logger log )
    {
        try( ZipFile zipFile = new ZipFile( zip.getAbsolutePath() ) )
        {
            ZipEntry entry = zipFile.getEntry( "plugin.properties" );
            if( entry == null )
            {
                return null;
            }
            Properties properties = new Properties();
            try( InputStream in = zipFile.getInputStream( entry ) )
            {
                properties.load( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
            }
            String id = properties.getProperty( "id", "" ).trim();
            if( id.isEmpty() )
            {
                return null;
            }
            Map<String, String> dependencies = new LinkedHashMap<>();
            for( String dependency : properties.getProperty( "dependencies", "" ).split( ";" ) )
            {
                String[] idAndVersion = dependency.trim().split( "/", 2 );
                if( !idAndVersion[0].trim().isEmpty() )
                {
                    dependencies.put( idAndVersion[0].trim(), idAndVersion.length > 1 ? idAndVersion[1].trim() : null );
                }
            }
            return new ServerPluginDescription( id, properties.getProperty( "version", "0" ).trim(), dependencies, zip );
        }
        catch( IOException | RuntimeException e )
        {
            if( log != null )
            {
                log.warn( "No plugin archive: " + zip.getAbsolutePath() + ": " + e );
            }
            return null;
        }
    }

    /**
     * @return the plugin id
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the ids of the required plugins
     */
    public Collection<String> getDependencyIds()
    {
        return Collections.unmodifiableList( new ArrayList<>( dependencies.keySet() ) );
    }

    /**
     * @param dependencyId the id of a required plugin
     * @return the version it must have, or null for any
     */
    public String getDependencyVersion( String dependencyId )
    {
        return dependencies.get( dependencyId );
    }

    /**
     * @return the plugin's file or folder, or null if unknown
     */
    public ResourceFile getLocation()
    {
        return location;
    }

    /**
     * @return the version
     */
    public Version getVersion()
    {
        return version;
    }

    /**
     * @return the version as text
     */
    public String getVersionString()
    {
        return versionString;
    }
}
