/*
 * Maps slash-separated archive paths onto files below one real root directory and reads or writes
 * them there. Each path is split into checked segments and resolved so it stays under the root,
 * and attributes and files are read without following links. Instances from open only read;
 * instances from openStaging may also create directories and new files, and may later rewrite only
 * paths they created themselves, as recorded in trackedPaths. walkEntries visits a directory tree
 * in sorted order and hands each file stream to a callback.
 */
package com.inet.maintenance.server.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Root-scoped access to the opaque paths stored in a ZIP backup archive.
 */
public final class BackupArchive
{

    /**
     * On Windows, entries the file system reports as "other" but not as directories are also
     * accepted as files by isSupportedFile.
     */
    private static final boolean isWindows = System.getProperty( "os.name", "" ).startsWith( "Windows" );

    private static final OpenOption[] READ_OPTIONS = { StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS };

    /**
     * CREATE_NEW fails if the target already exists, so openNewOutput never overwrites an entry.
     */
    private static final OpenOption[] CREATE_OPTIONS = { StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS };

    private static final OpenOption[] REPLACE_OPTIONS = { StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, LinkOption.NOFOLLOW_LINKS };

    /**
     * Callback invoked while walking a backup archive.
     */
    interface EntryCallback
    {

        /**
         * Called for files before their stream is closed.
         */
        void onFile( String relativePath, InputStream input, long size ) throws IOException;

        /**
         * Called for directories before their contents are visited.
         */
        void onDirectory( String relativePath ) throws IOException;
    }

    private final Path root;

    private final boolean stagingMode;

    /**
     * Real paths of the directories and files this instance created; replaceOutput checks
     * membership, and ensureDirectories uses it to decide between creating and only verifying a
     * directory.
     */
    private final Set<Path> trackedPaths = new HashSet<>();

    /**
     * Opens an existing directory as a complete backup archive. Entries stream directly to
     * their final paths, so this directory must not be mutated by extraction code.
     */
    static BackupArchive open( Path root ) throws IOException
    {
        return new BackupArchive( root, false );
    }

    /**
     * Opens an existing directory as the staging root for a ZIP extraction. Only paths
     * explicitly created by this instance may be modified.
     */
    public static BackupArchive openStaging( Path root ) throws IOException
    {
        return new BackupArchive( root, true );
    }

    private BackupArchive( Path root, boolean stagingMode ) throws IOException
    {
        if( root == null || !Files.isDirectory( root ) )
        {
            throw new IOException( "Backup archive root is not a directory: " + root );
        }
        // toRealPath resolves links in the root itself, so the startsWith check in resolvePath
        // compares against the same real form the resolved paths are built on.
        this.root = root.toRealPath();
        this.stagingMode = stagingMode;
    }

    public void createDirectories( String path ) throws IOException
    {
        List<String> segments = splitPath( path );
        ensureDirectories( segments, segments.size() );
    }

    public OutputStream openNewOutput( String path ) throws IOException
    {
        List<String> segments = splitPath( path );
        Path target = resolvePath( segments );
        // Parents come first (for "a/b/c.txt" the directories a and a/b), then the file; a
        // top-level name has zero parents but still fails outside staging mode, because
        // ensureDirectories checks the mode before its loop.
        ensureDirectories( segments, segments.size() - 1 );
        OutputStream output = Files.newOutputStream( target, CREATE_OPTIONS );
        // Tracked only after the open succeeds, so a failed open leaves nothing replaceable.
        trackedPaths.add( target );
        return output;
    }

    OutputStream replaceOutput( String path ) throws IOException
    {
        Path target = resolvePath( splitPath( path ) );
        // Rejects both a read-only archive and any path this instance did not create, even if that
        // path exists on disk.
        if( !stagingMode || !trackedPaths.contains( target ) )
        {
            throw new IOException( "Only extracted backup files can be replaced: " + path );
        }
        return Files.newOutputStream( target, REPLACE_OPTIONS );
    }

    InputStream openInput( String path ) throws IOException
    {
        Path target = resolvePath( splitPath( path ) );
        checkSupportedFile( target, readAttributes( target ) );
        return Channels.newInputStream( Files.newByteChannel( target, READ_OPTIONS ) );
    }

    boolean exists( String path ) throws IOException
    {
        try
        {
            // A missing entry gives false, as does a directory or other unsupported entry; other
            // I/O failures still propagate.
            return isSupportedFile( readAttributes( resolvePath( splitPath( path ) ) ) );
        }
        catch( NoSuchFileException ignore )
        {
            return false;
        }
    }

    long size( String path ) throws IOException
    {
        Path target = resolvePath( splitPath( path ) );
        BasicFileAttributes attributes = readAttributes( target );
        checkSupportedFile( target, attributes );
        return attributes.size();
    }

    boolean containsFiles( String directory ) throws IOException
    {
        boolean[] hasFiles = { false };
        // Passing true stops the walk at the first file found; the empty exclusion set means every
        // file counts.
        walkEntries( directory, Collections.emptySet(),
                     new EntryCallback()
                     {
                         @Override
                         public void onDirectory( String path )
                         {
                         }

                         @Override
                         public void onFile( String path, InputStream input, long size )
                         {
                             hasFiles[0] = true;
                         }
                     }, true );
        return hasFiles[0];
    }

    void walkEntries( String rootDirectory, Set<String> excludedLeafNames, EntryCallback callback ) throws IOException
    {
        walkEntries( rootDirectory, excludedLeafNames, callback, false );
    }

    private void walkEntries( String rootDirectory, Set<String> excludedLeafNames, EntryCallback callback, boolean fileExistenceProbe ) throws IOException
    {
        // rootDirectory is resolved below as one segment without splitPath, so it goes through
        // BackupSettings.validateTaskKey first; a value holding a slash would also fail the name
        // count check in resolvePath.
        BackupSettings.validateTaskKey( rootDirectory );
        Path dir = resolvePath( Collections.singletonList( rootDirectory ) );
        BasicFileAttributes attributes;
        try
        {
            attributes = readAttributes( dir );
        }
        catch( NoSuchFileException ignore )
        {
            // A task directory that does not exist produces no callbacks at all.
            return;
        }
        walkDirectory( dir, rootDirectory, attributes, excludedLeafNames, callback, fileExistenceProbe );
    }

    private boolean walkDirectory( Path dir, String relativeDir, BasicFileAttributes dirAttrs, Set<String> excludedLeafNames, EntryCallback callback,
                                   boolean fileExistenceProbe ) throws IOException
    {
        if( !isSupportedDirectory( dirAttrs ) )
        {
            throw new IOException( "Unsupported backup payload entry: " + dir );
        }
        // Directories are reported with a trailing slash, e.g. "task/" then "task/sub/", before
        // any of their children.
        callback.onDirectory( relativeDir + "/" );
        List<Path> children = new ArrayList<>();
        try( DirectoryStream<Path> dirStream = Files.newDirectoryStream( dir ) )
        {
            dirStream.forEach( children::add );
        }
        // Sorting by name gives a visit order independent of the directory stream's order; String
        // comparison makes it case-sensitive.
        children.sort( ( a, b ) -> a.getFileName().toString().compareTo( b.getFileName().toString() ) );

        for( Path child : children )
        {
            String fileName = child.getFileName().toString();
            BasicFileAttributes attrs = readAttributes( child );
            if( attrs.isDirectory() )
            {
                if( walkDirectory( child, relativeDir + "/" + fileName, attrs, excludedLeafNames, callback, fileExistenceProbe ) )
                {
                    return true;
                }
            }
            else
            {
                checkSupportedFile( child, attrs );
                // The lowercased file name is looked up, so the set must hold lowercase names;
                // directories are never excluded.
                if( excludedLeafNames.contains( fileName.toLowerCase() ) )
                {
                    continue;
                }
                try( InputStream input = Channels.newInputStream( Files.newByteChannel( child, READ_OPTIONS ) ) )
                {
                    callback.onFile( relativeDir + "/" + fileName, input, attrs.size() );
                }
                if( fileExistenceProbe )
                {
                    // In probe mode the first file passed to the callback ends the walk, and true
                    // is returned up through every recursion level.
                    return true;
                }
            }
        }
        return false;
    }

    private void ensureDirectories( List<String> segments, int count ) throws IOException
    {
        if( !stagingMode )
        {
            throw new IOException( "Backup archive writes are restricted to the extraction staging directory" );
        }
        for( int i = 1; i <= count; i++ )
        {
            Path directory = resolvePath( segments.subList( 0, i ) );
            // add is true only the first time this instance sees the directory, and
            // createDirectory then fails if it already exists on disk, so existing untracked
            // directories are not reused.
            if( trackedPaths.add( directory ) )
            {
                try
                {
                    Files.createDirectory( directory );
                }
                catch( IOException e )
                {
                    // Removing the entry on failure keeps trackedPaths limited to paths that were
                    // really created.
                    trackedPaths.remove( directory );
                    throw e;
                }
                continue;
            }
            if( !Files.isDirectory( directory, LinkOption.NOFOLLOW_LINKS ) )
            {
                throw new IOException( "Backup archive entry is not a directory: " + directory );
            }
        }
    }

    private Path resolvePath( List<String> segments ) throws IOException
    {
        Path result = root;
        try
        {
            for( String segment : segments )
            {
                result = result.resolve( segment );
            }
        }
        catch( RuntimeException e )
        {
            // Runtime failures of resolve, such as an invalid path string, are wrapped so callers
            // see only IOException.
            throw new IOException( "Unsafe backup archive path: " + String.join( "/", segments ), e );
        }
        // The result must be normalized, lie under the root and have exactly one name per segment;
        // a single segment "a/b" resolves to two names and is rejected.
        if( !result.normalize().equals( result ) || !result.startsWith( root ) || root.relativize( result ).getNameCount() != segments.size() )
        {
            throw new IOException( "Backup archive path escapes its root: " + String.join( "/", segments ) );
        }
        return result;
    }

    private static List<String> splitPath( String path ) throws IOException
    {
        // Null, empty and absolute ("/x") paths and any path with a backslash or NUL character are
        // rejected before splitting.
        if( path == null || path.isEmpty() || path.startsWith( "/" ) || path.indexOf( '\\' ) >= 0 || path.indexOf( 0 ) >= 0 )
        {
            throw new IOException( "Unsafe backup archive path: " + path );
        }
        // One trailing slash is dropped, so "a/b/" gives [a, b]; empty, "." or ".." segments then
        // throw, rejecting "a//b" and "a/../b".
        String normalized = path.endsWith( "/" ) ? path.substring( 0, path.length() - 1 ) : path;
        List<String> segments = new ArrayList<>();
        for( String segment : normalized.split( "/", -1 ) )
        {
            if( segment.isEmpty() || ".".equals( segment ) || "..".equals( segment ) )
            {
                throw new IOException( "Unsafe backup archive path: " + path );
            }
            segments.add( segment );
        }
        return segments;
    }

    private static BasicFileAttributes readAttributes( Path path ) throws IOException
    {
        // NOFOLLOW_LINKS makes a link report its own attributes rather than those of its target.
        return Files.readAttributes( path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS );
    }

    private static boolean isSupportedDirectory( BasicFileAttributes attributes )
    {
        return attributes.isDirectory() && !attributes.isOther();
    }

    private static boolean isSupportedFile( BasicFileAttributes attributes )
    {
        return attributes.isRegularFile() || ( isWindows && attributes.isOther() && !attributes.isDirectory() );
    }

    private static void checkSupportedFile( Path path, BasicFileAttributes attributes ) throws IOException
    {
        if( !isSupportedFile( attributes ) )
        {
            throw new IOException( "Unsupported backup payload entry: " + path );
        }
    }
}
