// Stand-in for the host server's class com.inet.usersandgroups.api.groups.UserGroupManager (the real server is not part of this project).
package com.inet.usersandgroups.api.groups;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

/**
 * The user group store. Every group is one JSON entry {@code usersandgroups/groups/<guid>} of the persistence
 * ({"id", "name", "members": [account IDs]}); the store reads them and keeps the index "usergroups".
 */
public class UserGroupManager
{
    /** The persistence folder of the groups. */
    public static final String            GROUPS_PATH = "usersandgroups/groups";

    private static UserGroupManager       instance;

    private final Map<GUID, JsonObject>   groups      = new HashMap<>();

    private final IndexSearchEngine<GUID> searchEngine;

    /**
     * Creates the store, loads the groups and indexes them.
     */
    private UserGroupManager()
    {
        List<SearchTag> tags = List.of( new SearchTag( "name", "Name", true ), new SearchTag( "members", "Members", false ) );
        searchEngine = new IndexSearchEngine<>( "usergroups", tags, this::getSortedIDs, this::getIndexValues );
        load();
        searchEngine.reIndex();
    }

    /**
     * Returns the store.
     * @return the store, created and loaded on first use
     */
    public static synchronized UserGroupManager getInstance()
    {
        if( instance == null )
        {
            instance = new UserGroupManager();
        }
        return instance;
    }

    /**
     * Returns the store; the stand-in has one store for normal and recovery use.
     * @return the store
     */
    public static UserGroupManager getRecoveryEnabledInstance()
    {
        return getInstance();
    }

    /**
     * Returns the search index of the groups.
     * @return the engine "usergroups"
     */
    public IndexSearchEngine<GUID> getSearchEngine()
    {
        return searchEngine;
    }

    /**
     * Returns the number of groups in the index.
     * @return the number
     */
    public int getIndexCount()
    {
        return searchEngine.getIndexCount();
    }

    /**
     * Drops everything in memory, loads the groups again from the persistence and rebuilds the index.
     */
    public void hardReset()
    {
        load();
        searchEngine.reIndex();
    }

    /**
     * Reads all groups from the persistence; entries that cannot be read are skipped with a warning.
     */
    private synchronized void load()
    {
        groups.clear();
        for( PersistenceEntry child : Persistence.getInstance().resolve( GROUPS_PATH ).getChildren() )
        {
            try( InputStream in = child.getInputStream() )
            {
                if( in == null )
                {
                    continue;
                }
                JsonObject group = JsonParser.parseReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) ).getAsJsonObject();
                groups.put( GUID.valueOf( group.get( "id" ).getAsString() ), group );
            }
            catch( IOException | RuntimeException e )
            {
                LogManager.getLogger( "UsersAndGroups" ).warn( "The group entry " + child.getPath() + " cannot be read: " + e );
            }
        }
    }

    /**
     * Returns the IDs of all groups, sorted by name.
     * @return a new list
     */
    private synchronized List<GUID> getSortedIDs()
    {
        return groups.entrySet().stream().sorted( Comparator.comparing( entry -> name( entry.getValue() ), String.CASE_INSENSITIVE_ORDER ) )
                     .map( Map.Entry::getKey ).collect( Collectors.toCollection( ArrayList::new ) );
    }

    /**
     * Returns the index values of a group.
     * @param id the ID
     * @return name and number of members, or null if there is no such group
     */
    private synchronized Map<String, ?> getIndexValues( GUID id )
    {
        JsonObject group = groups.get( id );
        if( group == null )
        {
            return null;
        }
        Map<String, Object> values = new HashMap<>();
        values.put( "name", name( group ) );
        values.put( "members", group.has( "members" ) ? group.getAsJsonArray( "members" ).size() : 0 );
        return values;
    }

    /**
     * Returns the name of a group.
     * @param group the JSON of the group
     * @return the name, "" if it has none
     */
    private static String name( JsonObject group )
    {
        return group.has( "name" ) ? group.get( "name" ).getAsString() : "";
    }
}
