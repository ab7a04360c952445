/*
 * Removes one backup definition, matched by ID, from the JSON array stored in the current
 * configuration and writes the remaining array back. A stored value that does not start with "["
 * counts as no definitions. The array is written back even when no ID matched.
 */
package com.inet.maintenance.server.handler;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.api.backup.BackupDefinition;

/**
 * Deletes the backup definitions.
 */
public class DeleteBackupDefinition extends MaintenanceHandler
{

    @Override
    public String getMethodName()
    {
        return "maintenance_backup_deletedefinition";
    }

    /**
     * Deletes the backup definitions.
     *
     * @param definition the definition to delete, matched by its ID
     * @return always null
     * @throws ClientMessageException never thrown
     */
    public Void deleteDefinition( final BackupDefinition definition ) throws ClientMessageException
    {
        final Configuration conf = MaintenanceHelper.getCurrentConfiguration();

        final String backupConfigString = conf.get( ConfigKey.BACKUP_DEFINITIONS.getKey(), ConfigKey.BACKUP_DEFINITIONS.getDefault() );

        BackupDefinition[] allDefinitions = null;
        // A value without a leading "[" is not parsed, so the loop finds nothing and an empty
        // array is serialized.
        if( backupConfigString != null && backupConfigString.startsWith( "[" ) )
        {
            final Json json = new Json();
            allDefinitions = json.fromJson( backupConfigString, BackupDefinition[].class );
        }
        if( allDefinitions == null )
        {
            allDefinitions = new BackupDefinition[0];
        }

        for( int i = 0; i < allDefinitions.length; i++ )
        {
            // Only the first match is removed. For example, with length 3 and a match at i = 1,
            // element 0 is copied and then element 2 goes to position 1 of a new array of length
            // 2.
            if( allDefinitions[i].getId().equals( definition.getId() ) )
            {
                // remove this definition
                final BackupDefinition newDef[] = new BackupDefinition[allDefinitions.length - 1];
                System.arraycopy( allDefinitions, 0, newDef, 0, i );
                System.arraycopy( allDefinitions, i + 1, newDef, i, allDefinitions.length - i - 1 );
                allDefinitions = newDef;
                break;
            }
        }

        final Json json = new Json();
        final String definitions = json.toJson( allDefinitions );
        // This always overwrites the stored value, so a stored value that was not an array is
        // replaced by the serialized empty array.
        conf.put( ConfigKey.BACKUP_DEFINITIONS.getKey(), definitions );

        return null;
    }

    @Override
    public Object invoke( final Object data ) throws ClientMessageException
    {
        return deleteDefinition( (BackupDefinition)data );
    }

}
