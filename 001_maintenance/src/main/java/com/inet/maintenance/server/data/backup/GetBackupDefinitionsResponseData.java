package com.inet.maintenance.server.data.backup;

import com.inet.annotations.JsonData;
import com.inet.maintenance.api.backup.BackupDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * The response data with the backup definitions.
 * 
 */
@JsonData
public class GetBackupDefinitionsResponseData
{

    /**
     * The list starts empty rather than null, but setDefinitions can replace it with null.
     */
    private List<BackupDefinition> definitions = new ArrayList<>();

    /**
     * The constructor to create new instances of {@link GetBackupDefinitionsResponseData}
     */
    public GetBackupDefinitionsResponseData()
    {
    }

    /**
     * Set the available definitions.
     * 
     * @param definitions the available definitions
     */
    public void setDefinitions( List<BackupDefinition> definitions )
    {
        this.definitions = definitions;
    }

    /**
     * @return the definitions
     */
    public List<BackupDefinition> getDefinitions()
    {
        return definitions;
    }
}
