// Stand-in for the host server's class com.inet.persistence.file.FilePersistence (the real server is not part of this project).
package com.inet.persistence.file;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

/**
 * A persistence whose entries are files and folders below one folder, which is created if missing.
 */
public class FilePersistence extends Persistence
{
    /** The name of the persistence folder below the program data base path. */
    public static final String FOLDER_NAME = "persistence";

    private final Path         folder;

    /**
     * @param folder the persistence folder
     */
    public FilePersistence( Path folder )
    {
        this.folder = folder.toAbsolutePath().normalize();
        try
        {
            Files.createDirectories( this.folder );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * @return the persistence folder
     */
    public Path getPersistenceFolder()
    {
        return folder;
    }

    @Override
    public PersistenceEntry resolve( String path )
    {
        return new PersistenceEntry( folder, path );
    }
}
