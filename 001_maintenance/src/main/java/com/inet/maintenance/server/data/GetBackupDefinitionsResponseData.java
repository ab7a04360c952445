package com.inet.maintenance.server.data;

import com.inet.annotations.JsonData;
import com.inet.maintenance.api.backup.BackupDefinition;

/**
 * Transmit the backup task definitions to the client.
 */
@JsonData
public class GetBackupDefinitionsResponseData
{

    /**
     * Starts as an empty array so the client gets [] instead of null when no definitions are set.
     */
    private BackupDefinition[] definitions = new BackupDefinition[0];

    /**
     * @param definitions the definitions to set
     */
    public void setDefinitions( BackupDefinition[] definitions )
    {
        this.definitions = definitions;
    }

    /**
     * @return the definitions
     */
    public BackupDefinition[] getDefinitions()
    {
        return definitions;
    }
}
