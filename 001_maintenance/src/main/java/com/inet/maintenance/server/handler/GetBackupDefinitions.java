/*
 * Returns all stored backup definitions sorted by name. From each definition's item list it
 * removes any task key that no registered backup task provides. The keys of the registered
 * BackupTask plugins are gathered first; then the JSON array in the current configuration is
 * parsed, filtered against those keys and sorted. The filtering only changes the returned objects,
 * and the configuration is not written.
 */
package com.inet.maintenance.server.handler;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.server.data.GetBackupDefinitionsResponseData;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Returns backup definitions.
 */
public class GetBackupDefinitions extends MaintenanceHandler
{

    @Override
    public String getMethodName()
    {
        return "maintenance_backup_getdefinitions";
    }

    /**
     * Returns backup definitions.
     *
     * @param data void object
     * @return all backup definitions as response object
     * @throws ClientMessageException never thrown
     */
    public GetBackupDefinitionsResponseData getDefinitions( final Void data ) throws ClientMessageException
    {

        final GetBackupDefinitionsResponseData response = new GetBackupDefinitionsResponseData();

        // first read all tasks
        final HashSet<String> taskKeys = new HashSet<>();
        // If no plugin list comes back, the key set stays empty and every item is removed from
        // every definition below.
        final List<BackupTask> taskList = ServerPluginManager.getInstance().get( BackupTask.class );
        if( taskList != null )
        {
            for( final BackupTask task : taskList )
            {
                taskKeys.add( task.getKey() );
            }
        }

        final Configuration conf = MaintenanceHelper.getCurrentConfiguration();

        final String existingConf = conf.get( ConfigKey.BACKUP_DEFINITIONS.getKey(), ConfigKey.BACKUP_DEFINITIONS.getDefault() );

        BackupDefinition[] allDefinitions = null;
        // A value that does not start with "[" is treated as no definitions, which gives an empty
        // result rather than an error.
        if( existingConf != null && existingConf.startsWith( "[" ) )
        {
            final Json json = new Json();
            allDefinitions = json.fromJson( existingConf, BackupDefinition[].class );
        }
        if( allDefinitions == null )
        {
            allDefinitions = new BackupDefinition[0];
        }

        // remove all tasks, that do not exist anymore
        for( final BackupDefinition def : allDefinitions )
        {
            // Definitions with a null or empty item list are left as they are.
            final ArrayList<String> items = def.getItems();
            if( items != null && items.size() > 0 )
            {
                final Iterator<String> it = items.iterator();
                while( it.hasNext() )
                {
                    final String task = it.next();
                    if( !taskKeys.contains( task ) )
                    {
                        // For example, items [a, b, c] with only a and c registered leave [a, c].
                        // Removing through the iterator lets the list change while it is being
                        // walked.
                        it.remove();
                    }
                }
            }
        }

        // Case is ignored, so "backup" sorts before "Daily".
        Arrays.sort( allDefinitions, new Comparator()
        {
            private int compareByName( BackupDefinition o1, BackupDefinition o2 )
            {
                return o1.getName().compareToIgnoreCase( o2.getName() );
            }

            @Override
            public int compare( Object o1, Object o2 )
            {
                return compareByName( (BackupDefinition)o1, (BackupDefinition)o2 );
            }
        } );
        response.setDefinitions( allDefinitions );
        return response;
    }

    @Override
    public Object invoke( final Object data ) throws ClientMessageException
    {
        return getDefinitions( (Void)data );
    }

}
