/*
 * Stores a backup definition by replacing any stored definition with the same id, or appending it
 * as new, and then saving the whole list.
 */
package com.inet.maintenance.server.backup.handler;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.maintenance.server.backup.BackupSettings;

import java.util.List;
import java.util.UUID;

/**
 * Save a new or an existing backup definition.
 */
public class SaveBackupDefinitionHandler extends MaintenanceHandler<BackupDefinition, Void>
{


    @Override
    public String getMethodName()
    {
        return "maintenance_backup_savedefinition";
    }

    @Override
    public Void invoke( BackupDefinition t ) throws ClientMessageException
    {
        // A definition without an id is new: it gets a random UUID and, if its all-tasks flag is
        // unset, defaults to all tasks.
        boolean createDefinition = t.getId() == null;
        if( createDefinition )
        {
            t.setId( UUID.randomUUID() );
            if( t.getAllTasks() == null )
            {
                t.setAllTasks( Boolean.TRUE );
            }
        }
        List<BackupDefinition> backupDefinitions = BackupSettings.backupDefinitions();
        if( t.getId() != null )
        {
            // Removing before adding keeps one entry per id, and the saved definition ends up last
            // in the list.
            backupDefinitions.removeIf( ( backupDefinition ) -> backupDefinition.getId().equals( t.getId() ) );
        }
        backupDefinitions.add( t );
        BackupSettings.saveBackupDefinitions( backupDefinitions );
        return null;
    }


}
