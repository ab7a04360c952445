// Stand-in for the host server's class com.inet.config.ConfigKey (the real server is not part of this project).
package com.inet.config;

/**
 * The configuration keys the plugin uses, each with its key string and its default value.
 * The key strings and defaults are chosen by the stand-in.
 */
public enum ConfigKey
{
    /** Folder of the backups; empty means none is chosen yet. */
    BACKUP_LOCATION( "BackupLocation", "" ),
    /** JSON array of the backup definitions. */
    BACKUP_DEFINITIONS( "BackupDefinitions", "[]" ),
    /** JSON object plugin id to activation flag. */
    PLUGINS_ACTIVATED( "PluginsActivated", "{}" ),
    /** Base folder of the program data (file persistence); empty means the default. */
    APP_DATA_PATH( "AppDataPath", "" ),
    /** Folder for ad hoc data sources. */
    ADHOC_DATALOCATION_DIRECTORY( "AdHocDataLocationDirectory", "" ),
    /** Repository locations, separated by '|'. */
    CCREPOSITORY_PATHLIST( "CCRepositoryPathList", "" );

    private final String key;

    private final String def;

    ConfigKey( String key, String def )
    {
        this.key = key;
        this.def = def;
    }

    /**
     * @return the key string in the configuration
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the default value
     */
    public String getDefault()
    {
        return def;
    }
}
