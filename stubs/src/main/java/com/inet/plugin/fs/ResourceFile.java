// Stand-in for the host server's class com.inet.plugin.fs.ResourceFile (the real server is not part of this project).
package com.inet.plugin.fs;

import java.io.File;

/**
 * A file or folder of the server's plugin resources; the stand-in wraps a {@link File}.
 */
public class ResourceFile
{
    private final File file;

    /**
     * @param file the file
     */
    public ResourceFile( File file )
    {
        this.file = file;
    }

    /**
     * @return the children, or null if this is no readable folder
     */
    public ResourceFile[] listFiles()
    {
        File[] files = file.listFiles();
        if( files == null )
        {
            return null;
        }
        ResourceFile[] result = new ResourceFile[files.length];
        for( int i = 0; i < files.length; i++ )
        {
            result[i] = new ResourceFile( files[i] );
        }
        return result;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return file.getName();
    }

    /**
     * @return true for a folder
     */
    public boolean isDirectory()
    {
        return file.isDirectory();
    }

    /**
     * @return the absolute path
     */
    public String getAbsolutePath()
    {
        return file.getAbsolutePath();
    }

    @Override
    public String toString()
    {
        return file.getPath();
    }
}
