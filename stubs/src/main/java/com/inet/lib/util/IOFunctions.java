// Stand-in for the host server's class com.inet.lib.util.IOFunctions (the real server is not part of this project).
package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * I/O helpers.
 */
public class IOFunctions
{
    /**
     * Copies all bytes; neither stream is closed.
     * @param in the source
     * @param out the target
     * @throws IOException on an I/O error
     */
    public static void copyData( InputStream in, OutputStream out ) throws IOException
    {
        in.transferTo( out );
    }

    /**
     * Deletes a folder with everything in it; a missing folder is no error.
     * @param dir the folder
     * @throws IOException if something cannot be deleted
     */
    public static void deleteDir( Path dir ) throws IOException
    {
        if( !Files.exists( dir ) )
        {
            return;
        }
        Files.walkFileTree( dir, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException
            {
                Files.delete( file );
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory( Path folder, IOException exc ) throws IOException
            {
                if( exc != null )
                {
                    throw exc;
                }
                Files.delete( folder );
                return FileVisitResult.CONTINUE;
            }
        } );
    }
}
