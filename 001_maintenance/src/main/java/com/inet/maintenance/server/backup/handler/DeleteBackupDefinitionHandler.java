/*
 * Removes one backup definition, matched by id, from the JSON array kept in the configuration and
 * writes the remaining array back. deleteDefinition reads the stored string, parses it only when
 * it looks like a JSON array, copies every entry except the match and stores the result. When
 * nothing matches, the unchanged array is still written back, so the call succeeds without error.
 */
package com.inet.maintenance.server.backup.handler;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.api.backup.BackupDefinition;

/**
 * Delete a backup definition
 */
public class DeleteBackupDefinitionHandler extends MaintenanceHandler<BackupDefinition, Void>
{

    /**
     * @inheritDoc
     */
    @Override
    public String getMethodName()
    {
        return "maintenance_backup_deletedefinition";
    }

    /**
     * Delete a backup definition
     *
     * @param backupDefinition The definition that should be deleted
     * @return Nothing
     * @throws ClientMessageException if the backup definition could not be deleted
     */
    public Void deleteDefinition( BackupDefinition backupDefinition ) throws ClientMessageException
    {
        Configuration config = MaintenanceHelper.getCurrentConfiguration();
        String backupDefString = config.get( ConfigKey.BACKUP_DEFINITIONS.getKey(), ConfigKey.BACKUP_DEFINITIONS.getDefault() );
        BackupDefinition[] defArray = null;
        // A missing value, or one not starting with "[", counts as no definitions; the put below
        // then stores an empty JSON array in its place.
        if( backupDefString != null && backupDefString.startsWith( "[" ) )
        {
            defArray = new Json().fromJson( backupDefString, BackupDefinition[].class );
        }
        if( defArray == null )
            defArray = new BackupDefinition[0];

        for( int i = 0; i < defArray.length; i++ )
        {
            // Only the first entry with an equal id is removed; any later entry with the same id
            // stays.
            if( defArray[i].getId().equals( backupDefinition.getId() ) )
            {
                BackupDefinition[] newArray = new BackupDefinition[defArray.length - 1];
                // With length 4 and a match at i = 1, this copies index 0, and the next line
                // copies 4 - 1 - 1 = 2 elements (indices 2 and 3) into positions 1 and 2 of the
                // 3-element array.
                System.arraycopy( defArray, 0, newArray, 0, i );
                System.arraycopy( defArray, i + 1, newArray, i, defArray.length - i - 1 );
                defArray = newArray;
                break;
            }
        }

        config.put( ConfigKey.BACKUP_DEFINITIONS.getKey(), new Json().toJson( defArray ) );

        return null;
    }

    /**
     * @inheritDoc
     */
    @Override
    public Void invoke( BackupDefinition data ) throws ClientMessageException
    {
        return deleteDefinition( data );
    }
}
