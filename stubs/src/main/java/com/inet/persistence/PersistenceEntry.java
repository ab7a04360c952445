// Stand-in for the host server's class com.inet.persistence.PersistenceEntry (the real server is not part of this project).
package com.inet.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.inet.lib.util.IOFunctions;

/**
 * An entry of a file persistence: a file (an entry with content) or a folder (an entry with children) below the
 * persistence folder. Its path is relative to the root, starts with '/' and uses '/' between names; the root's
 * path is "/". I/O errors are thrown as {@link UncheckedIOException}.
 */
public class PersistenceEntry
{
    private final Path   root;

    private final String relative;

    /**
     * @param root the persistence folder
     * @param path the path relative to the root
     */
    public PersistenceEntry( Path root, String path )
    {
        this.root = root;
        this.relative = normalize( path );
    }

    private static String normalize( String path )
    {
        List<String> names = new ArrayList<>();
        for( String name : path.replace( '\\', '/' ).split( "/" ) )
        {
            if( name.isEmpty() || name.equals( "." ) )
            {
                continue;
            }
            if( name.equals( ".." ) )
            {
                throw new IllegalArgumentException( "A persistence path must not leave its root: " + path );
            }
            names.add( name );
        }
        return String.join( "/", names );
    }

    private Path file()
    {
        return relative.isEmpty() ? root : root.resolve( relative );
    }

    /**
     * @return the last name of the path; "" for the root
     */
    public String getName()
    {
        return relative.substring( relative.lastIndexOf( '/' ) + 1 );
    }

    /**
     * @return the path, e.g. "/usersandgroups/users"; "/" for the root
     */
    public String getPath()
    {
        return "/" + relative;
    }

    /**
     * @return true if the entry has content or children
     */
    public boolean exists()
    {
        return Files.exists( file() );
    }

    /**
     * @param path a path relative to this entry
     * @return the entry; it may not exist
     */
    public PersistenceEntry resolve( String path )
    {
        return new PersistenceEntry( root, relative + "/" + path );
    }

    /**
     * @return the direct children, sorted by name; empty if there are none
     */
    public List<PersistenceEntry> getChildren()
    {
        List<PersistenceEntry> children = new ArrayList<>();
        if( Files.isDirectory( file() ) )
        {
            try( Stream<Path> list = Files.list( file() ) )
            {
                for( Path child : list.sorted().collect( Collectors.toList() ) )
                {
                    children.add( resolve( child.getFileName().toString() ) );
                }
            }
            catch( IOException e )
            {
                throw new UncheckedIOException( e );
            }
        }
        return children;
    }

    /**
     * Finds the entries with content below this entry, at any depth, whose name matches a pattern.
     * @param pattern a glob pattern for the name, e.g. "*"
     * @return the entries, sorted by path
     */
    public List<PersistenceEntry> search( String pattern )
    {
        List<PersistenceEntry> found = new ArrayList<>();
        Path dir = file();
        if( !Files.isDirectory( dir ) )
        {
            return found;
        }
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher( "glob:" + pattern );
        try( Stream<Path> walk = Files.walk( dir ) )
        {
            for( Path path : walk.filter( Files::isRegularFile ).sorted().collect( Collectors.toList() ) )
            {
                if( matcher.matches( path.getFileName() ) )
                {
                    found.add( resolve( dir.relativize( path ).toString().replace( '\\', '/' ) ) );
                }
            }
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
        return found;
    }

    /**
     * @param pattern a glob pattern for the name
     * @return the number of entries that {@link #search(String)} finds
     */
    public long searchCount( String pattern )
    {
        return search( pattern ).size();
    }

    /**
     * @return a stream of the content, or null if the entry has no content
     */
    public InputStream getInputStream()
    {
        if( !Files.isRegularFile( file() ) )
        {
            return null;
        }
        try
        {
            return Files.newInputStream( file() );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Replaces the content with the rest of a stream, which stays open; missing parents are created.
     * @param in the new content
     */
    public void setInputStream( InputStream in )
    {
        try
        {
            Files.createDirectories( file().getParent() );
            Files.copy( in, file(), StandardCopyOption.REPLACE_EXISTING );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Replaces the content; missing parents are created.
     * @param bytes the new content
     */
    public void setBytes( byte[] bytes )
    {
        try
        {
            Files.createDirectories( file().getParent() );
            Files.write( file(), bytes );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Deletes the entry with all its children. The root itself stays, only emptied.
     */
    public void deleteTree()
    {
        try
        {
            if( relative.isEmpty() )
            {
                for( PersistenceEntry child : getChildren() )
                {
                    child.deleteTree();
                }
            }
            else if( Files.isDirectory( file() ) )
            {
                IOFunctions.deleteDir( file() );
            }
            else
            {
                Files.deleteIfExists( file() );
            }
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * @return the size of the content in bytes; 0 without content
     */
    public long size()
    {
        try
        {
            return Files.isRegularFile( file() ) ? Files.size( file() ) : 0;
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    @Override
    public String toString()
    {
        return getPath();
    }
}
