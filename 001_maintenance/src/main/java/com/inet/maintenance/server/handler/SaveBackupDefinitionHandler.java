/*
 * Inserts or replaces one backup definition in the configuration's list, which is stored as a JSON
 * array string. It parses the stored string, replaces the entry with a matching id or appends the
 * new one, and writes the whole array back. A definition without an id gets a random UUID first,
 * so it is appended.
 */
package com.inet.maintenance.server.handler;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.api.backup.BackupDefinition;

import java.util.UUID;

/**
 * Save the new backup definition
 */
public class SaveBackupDefinitionHandler extends MaintenanceHandler
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "maintenance_backup_savedefinition";
    }

    /**
     * Save the new backup definition or override old one
     * 
     * @param data the new backup definition
     * @return null
     * @throws ClientMessageException if an error occurs during saving
     */
    public Void saveDefinition( BackupDefinition data ) throws ClientMessageException
    {
        if( data.getId() == null )
        {
            data.setId( UUID.randomUUID() );
        }

        final Configuration config = MaintenanceHelper.getCurrentConfiguration();
        final String value = config.get( ConfigKey.BACKUP_DEFINITIONS.getKey(),
                                         ConfigKey.BACKUP_DEFINITIONS.getDefault() );
        BackupDefinition[] definitions = null;
        // A value that is null or does not start with '[' counts as no definitions, so such a
        // setting becomes a one-element array.
        if( value != null && value.startsWith( "[" ) )
        {
            definitions = new Json().fromJson( value, BackupDefinition[].class );
        }
        if( definitions == null )
        {
            definitions = new BackupDefinition[]{};
        }
        boolean isNewDefinition = true;
        if( data.getId() != null )
        {
            for( int i = 0; i < definitions.length; i++ )
            {
                // Only the first entry with an equal id is replaced. For example, stored ids A and
                // B with incoming B keep length 2, with B swapped in place.
                if( definitions[i].getId().equals( data.getId() ) )
                {
                    //Update
                    isNewDefinition = false;
                    definitions[i] = data;
                    break;
                }
            }
        }
        if( isNewDefinition )
        {
            //Create a new one
            BackupDefinition[] newDefinitions = new BackupDefinition[definitions.length + 1];
            System.arraycopy( definitions, 0, newDefinitions, 0, definitions.length );
            newDefinitions[newDefinitions.length - 1] = data;
            definitions = newDefinitions;
        }

        String newValue = new Json().toJson( definitions );
        config.put( ConfigKey.BACKUP_DEFINITIONS.getKey(), newValue );

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke( Object data ) throws ClientMessageException
    {
        // Unchecked cast: a payload that is not a BackupDefinition throws ClassCastException here.
        return saveDefinition( (BackupDefinition)data );
    }

}
