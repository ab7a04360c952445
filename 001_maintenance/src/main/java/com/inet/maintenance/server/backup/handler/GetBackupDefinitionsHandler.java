package com.inet.maintenance.server.backup.handler;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.maintenance.server.data.backup.GetBackupDefinitionsResponseData;

import java.util.Comparator;
import java.util.List;

/**
 * Handler to get backup definitions.
 */
public class GetBackupDefinitionsHandler extends MaintenanceHandler<Void, GetBackupDefinitionsResponseData>
{

    /**
     * @inheritDoc
     */
    @Override
    public String getMethodName()
    {
        return "maintenance_backup_getdefinitions";
    }

    /**
     * Get the list of backup definitions.
     *
     * @param data Nothing
     * @return the list of backup definitions
     * @throws ClientMessageException if the list of definitions could not be returned
     */
    public GetBackupDefinitionsResponseData getDefinitions( Void data ) throws ClientMessageException
    {
        GetBackupDefinitionsResponseData response = new GetBackupDefinitionsResponseData();
        List<BackupDefinition> backupDefinitions = BackupSettings.backupDefinitions();
        // Case-insensitive by name; a definition with a null name would throw here.
        backupDefinitions.sort( new Comparator<BackupDefinition>()
        {
            @Override
            public int compare( BackupDefinition o1, BackupDefinition o2 )
            {
                return o1.getName().compareToIgnoreCase( o2.getName() );
            }
        } );
        response.setDefinitions( backupDefinitions );
        return response;
    }

    /**
     * @inheritDoc
     */
    @Override
    public GetBackupDefinitionsResponseData invoke( Void data ) throws ClientMessageException
    {
        return getDefinitions( data );
    }
}
