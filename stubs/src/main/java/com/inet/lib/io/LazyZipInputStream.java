// Stand-in for the host server's class com.inet.lib.io.LazyZipInputStream (the real server is not part of this project).
package com.inet.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Reads a folder as a zip archive. Nothing is done until the first read: then the folder is zipped into a
 * temporary file, which is read and deleted on {@link #close()}. A regular file is read as it is.
 */
public class LazyZipInputStream extends InputStream
{
    private final Path  source;

    private Path        tempZip;

    private InputStream in;

    /**
     * @param source the folder to zip, or a file
     */
    public LazyZipInputStream( Path source )
    {
        this.source = source;
    }

    private InputStream open() throws IOException
    {
        if( in == null )
        {
            if( Files.isDirectory( source ) )
            {
                tempZip = Files.createTempFile( "lazyzip", ".zip" );
                try( OutputStream out = Files.newOutputStream( tempZip ); ZipOutputStream zip = new ZipOutputStream( new FastBufferedOutputStream( out ) ) )
                {
                    List<Path> files;
                    try( Stream<Path> walk = Files.walk( source ) )
                    {
                        files = walk.filter( Files::isRegularFile ).sorted().collect( Collectors.toList() );
                    }
                    for( Path file : files )
                    {
                        zip.putNextEntry( new ZipEntry( source.relativize( file ).toString().replace( '\\', '/' ) ) );
                        Files.copy( file, zip );
                        zip.closeEntry();
                    }
                }
                in = Files.newInputStream( tempZip );
            }
            else
            {
                in = Files.newInputStream( source );
            }
        }
        return in;
    }

    @Override
    public int read() throws IOException
    {
        return open().read();
    }

    @Override
    public int read( byte[] b, int off, int len ) throws IOException
    {
        return open().read( b, off, len );
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            if( in != null )
            {
                in.close();
            }
        }
        finally
        {
            if( tempZip != null )
            {
                Files.deleteIfExists( tempZip );
            }
        }
    }
}
