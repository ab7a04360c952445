// Stand-in for the host server's class com.inet.persistence.Persistence (the real server is not part of this project).
package com.inet.persistence;

import com.inet.config.ConfigKey;
import com.inet.persistence.file.FilePersistence;
import com.inet.persistence.file.FilePersistenceFactory;

/**
 * The store of the program data. The stand-in always uses one {@link FilePersistence} in the folder
 * {@code <base>/}{@value FilePersistence#FOLDER_NAME}, where the base is the configured {@link ConfigKey#APP_DATA_PATH}
 * or, when that is empty, {@code <datadir>/appdata} (see {@link FilePersistenceFactory#getDefaultBasePath(boolean)}).
 */
public abstract class Persistence
{
    private static Persistence instance;

    /**
     * @return the persistence
     */
    public static synchronized Persistence getInstance()
    {
        if( instance == null )
        {
            reset();
        }
        return instance;
    }

    /**
     * @return the persistence (the stand-in has no separate recovery persistence)
     */
    public static Persistence getRecoveryEnabledInstance()
    {
        return getInstance();
    }

    /**
     * @return true: the stand-in's persistence is a file persistence
     */
    public static boolean isFilePersistence()
    {
        return true;
    }

    /**
     * Re-creates the persistence from the current configuration's {@link ConfigKey#APP_DATA_PATH}. The folder of the
     * active persistence is also published as the system property named {@code ConfigKey.APP_DATA_PATH.getKey()}.
     */
    public static synchronized void reset()
    {
        FilePersistence persistence = new FilePersistence(
            FilePersistenceFactory.createFilePersistenceFactory( null ).getDefaultBasePath( true ).resolve( FilePersistence.FOLDER_NAME ) );
        instance = persistence;
        System.setProperty( ConfigKey.APP_DATA_PATH.getKey(), persistence.getPersistenceFolder().toString() );
    }

    /**
     * @param path a path of '/' separated names relative to the root; "/" or "" is the root
     * @return the entry; it may not exist
     */
    public abstract PersistenceEntry resolve( String path );
}
