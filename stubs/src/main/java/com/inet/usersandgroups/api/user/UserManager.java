// Stand-in for the host server's class com.inet.usersandgroups.api.user.UserManager (the real server is not part of this project).
package com.inet.usersandgroups.api.user;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.EmailUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.user.search.SearchTagLocked;

/**
 * The user account store. Every account is one JSON entry {@code usersandgroups/users/<guid>} of the persistence, so a
 * backup of the persistence carries the accounts. The store keeps the accounts in memory, writes every change at once,
 * and keeps its search index ("users") up to date.
 */
public class UserManager
{
    /** The persistence folder of the accounts. */
    public static final String                 USERS_PATH     = "usersandgroups/users";

    /** The login ID of the local administrator, as whom the stand-in runs every request. */
    private static final String                ADMIN_LOGIN    = "admin";

    private static final Logger                LOGGER         = LogManager.getLogger( "UsersAndGroups" );

    private static UserManager                 instance;

    private static boolean                     fieldsRegistered;

    private final Map<GUID, UserAccount>       accounts       = new HashMap<>();

    private final IndexSearchEngine<GUID>      searchEngine;

    /**
     * Creates the store, loads the accounts from the persistence and indexes them.
     */
    private UserManager()
    {
        List<SearchTag> tags = new ArrayList<>();
        tags.add( new SearchTag( "displayname", "Name", true ) );
        tags.add( new SearchTag( "login", "Login", true ) );
        tags.add( new SearchTag( UsersAndGroups.FIELD_EMAIL.getKey(), "Email", true ) );
        tags.add( new SearchTag( UsersAndGroups.FIELD_DEPARTMENT.getKey(), "Department", true ) );
        tags.add( new SearchTag( UsersAndGroups.FIELD_LANGUAGE.getKey(), "Language", false ) );
        tags.add( new SearchTag( "lastaccess", "Last access", false ) );
        tags.add( new SearchTag( "useraccounttype", "Account type", false ) );
        tags.add( new SearchTag( "active", "Active", false ) );
        tags.add( new SearchTagLocked() );
        searchEngine = new IndexSearchEngine<>( "users", tags, this::getSortedIDs, this::getIndexValues );
        load();
        searchEngine.reIndex();
    }

    /**
     * Returns the store.
     * @return the store, created and loaded on first use
     */
    public static UserManager getInstance()
    {
        synchronized( UserManager.class )
        {
            if( instance == null )
            {
                instance = new UserManager();
            }
            return instance;
        }
    }

    /**
     * Returns the store; the stand-in has one store for normal and recovery use.
     * @return the store
     */
    public static UserManager getRecoveryEnabledInstance()
    {
        return getInstance();
    }

    /**
     * Loads the accounts from the persistence; when there are none yet, imports the accounts of a JSON file (an array
     * of accounts as the store writes them; "id" may be left out) and writes them to the persistence. Also registers
     * the user field definitions and panels in the {@link DynamicExtensionManager} and creates the group stores.
     * @param usersFile the JSON file
     * @throws IOException if the file cannot be read
     */
    public static void init( Path usersFile ) throws IOException
    {
        UserManager manager = getInstance();
        manager.hardReset();
        boolean empty;
        synchronized( manager )
        {
            empty = manager.accounts.isEmpty();
        }
        if( empty )
        {
            manager.importAccounts( Files.readString( usersFile, StandardCharsets.UTF_8 ) );
        }
        registerFields();
        UserGroupManager.getInstance();
        AuthGroupManager.getInstance().getSearchEngine().reIndex();
    }

    /**
     * Registers the user field definitions and their panels once.
     */
    private static synchronized void registerFields()
    {
        if( fieldsRegistered )
        {
            return;
        }
        fieldsRegistered = true;
        DynamicExtensionManager extensions = DynamicExtensionManager.getInstance();
        extensions.register( FieldPanelDefinition.class, new FieldPanelDefinition( "general", "General", 10 ) );
        extensions.register( FieldPanelDefinition.class, new FieldPanelDefinition( "contact", "Contact", 20 ) );
        extensions.register( FieldPanelDefinition.class, new FieldPanelDefinition( "settings", "Settings", 30 ) );
        extensions.register( FieldDefinition.class, new UserFieldDefinition( UsersAndGroups.FIELD_DEPARTMENT, "Department", "general",
                                                                             "text", 10, true, null ) );
        extensions.register( FieldDefinition.class, new UserFieldDefinition( UsersAndGroups.FIELD_USER_LOCKED, "Lock message",
                                                                             "general", "text", 20, false, null ) );
        extensions.register( FieldDefinition.class, new EmailUserFieldDefinition( UsersAndGroups.FIELD_EMAIL, "Email addresses",
                                                                                  "contact", 30, true ) );
        extensions.register( FieldDefinition.class, new UserFieldDefinition( UsersAndGroups.FIELD_LANGUAGE, "Language", "settings",
                                                                             "text", 40, true,
                                                                             List.of( "de", "en", "es", "fr", "it", "ja" ) ) );
    }

    /**
     * Returns the search index of the accounts.
     * @return the engine "users"
     */
    public IndexSearchEngine<GUID> getSearchEngine()
    {
        return searchEngine;
    }

    /**
     * Returns the number of accounts in the index, temporary ones included.
     * @return the number
     */
    public int getIndexCount()
    {
        return searchEngine.getIndexCount();
    }

    /**
     * Returns an account.
     * @param id the ID
     * @return the account, or null if there is none with this ID
     */
    public synchronized UserAccount getUserAccount( GUID id )
    {
        return accounts.get( id );
    }

    /**
     * Returns the account of the current user. The stand-in runs every request as the local administrator, i.e. the
     * account with the "system" login "admin".
     * @return the account, or null if no account has that login
     */
    public synchronized UserAccount getCurrentUserAccount()
    {
        LoginSettings admin = new LoginSettings( "system", ADMIN_LOGIN, null );
        return accounts.values().stream().filter( account -> account.getLoginSettings().contains( admin ) ).findFirst().orElse( null );
    }

    /**
     * Returns the size of the stored data of an account.
     * @param id the ID
     * @return the size of its persistence entry in bytes, 0 if there is none
     */
    public long getAccountFileSize( GUID id )
    {
        return entry( id ).size();
    }

    /**
     * Iterates over the IDs of all accounts, taken at the time of the call, sorted by display name.
     * @return the IDs
     */
    public Iterator<GUID> getIteratorOverUserAccountIDs()
    {
        return getSortedIDs().iterator();
    }

    /**
     * Returns a user field.
     * @param key the key of the field
     * @return the field or null if there is none of that key
     */
    public UserField getField( String key )
    {
        return UsersAndGroups.getFieldByKey( key );
    }

    /**
     * Deletes an account from the persistence and the index.
     * @param id the ID
     * @throws IllegalArgumentException if there is no account with this ID
     */
    public void deleteUserAccount( GUID id )
    {
        UserAccount account;
        synchronized( this )
        {
            account = accounts.get( id );
            if( account == null )
            {
                throw new IllegalArgumentException( "The user account " + id + " does not exist." );
            }
            entry( id ).deleteTree();
            accounts.remove( id );
        }
        searchEngine.update( id );
        updateAuthGroups( account.getLoginSettings() );
        LOGGER.info( "User account deleted: " + account );
    }

    /**
     * Activates an account.
     * @param id the ID
     * @throws IllegalArgumentException if there is no account with this ID
     */
    public void setUserAccountActive( GUID id )
    {
        change( id, account -> copy( account, account.getDisplayName(), true, account.getValues(), account.getLoginSettings() ) );
    }

    /**
     * Deactivates an account. It stays searchable and does not count as locked.
     * @param id the ID
     * @throws IllegalArgumentException if there is no account with this ID
     */
    public void setUserAccountInactive( GUID id )
    {
        change( id, account -> copy( account, account.getDisplayName(), false, account.getValues(), account.getLoginSettings() ) );
    }

    /**
     * Writes field values to an account; a null or empty value removes the field's value.
     * @param id the ID
     * @param data the values
     * @throws IllegalArgumentException if there is no account with this ID
     */
    public void updateUserData( GUID id, MutableUserData data )
    {
        change( id, account -> {
            Map<String, String> values = new LinkedHashMap<>( account.getValues() );
            for( Map.Entry<UserField, Object> entry : data.getValues().entrySet() )
            {
                String value = entry.getValue() == null ? "" : entry.getValue().toString();
                if( value.isEmpty() )
                {
                    values.remove( entry.getKey().getKey() );
                }
                else
                {
                    values.put( entry.getKey().getKey(), value );
                }
            }
            return copy( account, account.getDisplayName(), account.isActive(), values, account.getLoginSettings() );
        } );
    }

    /**
     * Changes the logins of an account in one step: first removes the logins equal to those in {@code remove}, then adds
     * those in {@code set} (replacing an equal login).
     * @param id the ID
     * @param set the logins to add or replace
     * @param remove the logins to remove
     * @throws IllegalArgumentException if there is no account with this ID
     */
    public void updateLoginSettings( GUID id, List<LoginSettings> set, List<LoginSettings> remove )
    {
        UserAccount old = getUserAccount( id );
        change( id, account -> {
            List<LoginSettings> logins = new ArrayList<>( account.getLoginSettings() );
            logins.removeAll( remove );
            for( LoginSettings login : set )
            {
                int index = logins.indexOf( login );
                if( index >= 0 )
                {
                    logins.set( index, login );
                }
                else
                {
                    logins.add( login );
                }
            }
            return copy( account, account.getDisplayName(), account.isActive(), account.getValues(), logins );
        } );
        List<LoginSettings> touched = new ArrayList<>( set );
        if( old != null )
        {
            touched.addAll( old.getLoginSettings() );
        }
        updateAuthGroups( touched );
    }

    /**
     * Searches the accounts.
     * @param text the search text of a user (free text and "tag:value" words, see {@link TextSearchCommandBuilder})
     * @param andConditions conditions that all have to match
     * @param orConditions conditions of which one has to match; none if empty
     * @param max the maximum number of hits
     * @param searchID names the search of a client; the stand-in keeps no state per search
     * @return the hits in index order (by display name)
     */
    public SearchResult<GUID> search( String text, List<? extends SearchCondition> andConditions,
                                      List<? extends SearchCondition> orConditions, int max, SearchID searchID )
    {
        SearchCommand command = new TextSearchCommandBuilder( searchEngine, text ).build();
        command.getSearchExpression().addAll( andConditions );
        if( orConditions.isEmpty() )
        {
            return searchEngine.search( command, max );
        }
        Set<GUID> anyOf = new LinkedHashSet<>();
        for( SearchCondition condition : orConditions )
        {
            searchEngine.simpleSearch( new SearchCommand( condition ) ).getEntries().forEach( entry -> anyOf.add( entry.getId() ) );
        }
        List<SearchResultEntry<GUID>> hits = searchEngine.simpleSearch( command ).getEntries().stream()
                                                         .filter( entry -> anyOf.contains( entry.getId() ) ).limit( max )
                                                         .collect( Collectors.toCollection( ArrayList::new ) );
        return new SearchResult<>( hits );
    }

    /**
     * Drops everything in memory, loads the accounts again from the persistence and rebuilds the index.
     */
    public void hardReset()
    {
        load();
        searchEngine.reIndex();
        AuthGroupManager.getInstance().getSearchEngine().reIndex();
    }

    /**
     * Reads all accounts from the persistence; entries that cannot be read are skipped with a warning.
     */
    private synchronized void load()
    {
        accounts.clear();
        for( PersistenceEntry child : Persistence.getInstance().resolve( USERS_PATH ).getChildren() )
        {
            try( InputStream in = child.getInputStream() )
            {
                if( in == null )
                {
                    continue;
                }
                UserAccount account = fromJson( JsonParser.parseReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) ).getAsJsonObject() );
                accounts.put( account.getID(), account );
            }
            catch( IOException | RuntimeException e )
            {
                LOGGER.warn( "The user account entry " + child.getPath() + " cannot be read: " + e );
            }
        }
    }

    /**
     * Adds the accounts of a JSON array (as in the users file of {@link #init(Path)}) and writes them to the persistence,
     * then indexes them. Besides the start, tests call it to create their own accounts.
     * @param json the JSON array
     */
    public void importAccounts( String json )
    {
        JsonArray array = JsonParser.parseString( json ).getAsJsonArray();
        synchronized( this )
        {
            for( JsonElement element : array )
            {
                UserAccount account = fromJson( element.getAsJsonObject() );
                store( account );
            }
        }
        searchEngine.reIndex();
        LOGGER.info( array.size() + " user accounts imported" );
    }

    /**
     * Applies a change to an account, writes it and updates the index.
     * @param id the ID
     * @param change makes the changed account from the current one
     */
    private void change( GUID id, UnaryOperator<UserAccount> change )
    {
        synchronized( this )
        {
            UserAccount account = accounts.get( id );
            if( account == null )
            {
                throw new IllegalArgumentException( "The user account " + id + " does not exist." );
            }
            store( change.apply( account ) );
        }
        searchEngine.update( id );
    }

    /**
     * Writes an account to the persistence and keeps it in memory.
     * @param account the account
     */
    private synchronized void store( UserAccount account )
    {
        String json = new GsonBuilder().setPrettyPrinting().create().toJson( toJson( account ) );
        entry( account.getID() ).setBytes( json.getBytes( StandardCharsets.UTF_8 ) );
        accounts.put( account.getID(), account );
    }

    /**
     * Re-indexes the login domains of some logins in the auth group index.
     * @param logins the logins
     */
    private static void updateAuthGroups( Collection<LoginSettings> logins )
    {
        IndexSearchEngine<String> engine = AuthGroupManager.getInstance().getSearchEngine();
        logins.stream().map( AuthGroupManager::getAuthGroupID ).filter( group -> group != null ).distinct().forEach( engine::update );
    }

    /**
     * Returns the persistence entry of an account.
     * @param id the ID
     * @return the entry
     */
    private static PersistenceEntry entry( GUID id )
    {
        return Persistence.getInstance().resolve( USERS_PATH + "/" + id );
    }

    /**
     * Returns all accounts, sorted by display name.
     * @return a new list
     */
    synchronized List<UserAccount> getAccounts()
    {
        List<UserAccount> list = new ArrayList<>( accounts.values() );
        list.sort( Comparator.comparing( UserAccount::getDisplayName, String.CASE_INSENSITIVE_ORDER )
                             .thenComparing( account -> account.getID().toString() ) );
        return list;
    }

    /**
     * Returns the IDs of all accounts, sorted by display name.
     * @return a new list
     */
    private List<GUID> getSortedIDs()
    {
        return getAccounts().stream().map( UserAccount::getID ).collect( Collectors.toList() );
    }

    /**
     * Returns the index values of an account.
     * @param id the ID
     * @return the values per tag, or null if there is no such account
     */
    private synchronized Map<String, ?> getIndexValues( GUID id )
    {
        UserAccount account = accounts.get( id );
        if( account == null )
        {
            return null;
        }
        Map<String, Object> values = new HashMap<>();
        values.put( "displayname", account.getDisplayName() );
        values.put( "login", account.getLoginSettings().stream().map( LoginSettings::getLoginID ).collect( Collectors.toList() ) );
        values.put( UsersAndGroups.FIELD_EMAIL.getKey(), account.getValue( UsersAndGroups.FIELD_EMAIL ) );
        values.put( UsersAndGroups.FIELD_DEPARTMENT.getKey(), account.getValue( UsersAndGroups.FIELD_DEPARTMENT ) );
        values.put( UsersAndGroups.FIELD_LANGUAGE.getKey(), account.getValue( UsersAndGroups.FIELD_LANGUAGE ) );
        values.put( "lastaccess", account.getLastAccess() );
        values.put( "useraccounttype", account.getType().name() );
        values.put( "active", Boolean.toString( account.isActive() ) );
        values.put( SearchTagLocked.NAME, SearchTagLocked.valueAsInt( account.getValue( UsersAndGroups.FIELD_USER_LOCKED ) != null ) );
        return values;
    }

    /**
     * Creates a changed copy of an account.
     * @param account the account
     * @param displayName the new display name
     * @param active the new active flag
     * @param values the new field values
     * @param logins the new logins
     * @return the copy
     */
    private static UserAccount copy( UserAccount account, String displayName, boolean active, Map<String, String> values,
                                     List<LoginSettings> logins )
    {
        return new UserAccount( account.getID(), displayName, account.getLastAccess(), account.getType(), active, values, logins );
    }

    /**
     * Reads an account from JSON.
     * @param json the JSON object: id (optional, else a new one), displayName, lastAccess, type, active, values, logins
     * @return the account
     */
    private static UserAccount fromJson( JsonObject json )
    {
        GUID id = json.has( "id" ) ? GUID.valueOf( json.get( "id" ).getAsString() ) : GUID.generateNew();
        String displayName = json.get( "displayName" ).getAsString();
        long lastAccess = json.has( "lastAccess" ) ? json.get( "lastAccess" ).getAsLong() : 0;
        UserAccountType type = json.has( "type" ) ? UserAccountType.valueOf( json.get( "type" ).getAsString() ) : UserAccountType.Standard;
        boolean active = !json.has( "active" ) || json.get( "active" ).getAsBoolean();
        Map<String, String> values = new LinkedHashMap<>();
        if( json.has( "values" ) )
        {
            for( Map.Entry<String, JsonElement> entry : json.getAsJsonObject( "values" ).entrySet() )
            {
                String value = entry.getValue().isJsonNull() ? "" : entry.getValue().getAsString();
                if( !value.isEmpty() )
                {
                    values.put( entry.getKey(), value );
                }
            }
        }
        List<LoginSettings> logins = new ArrayList<>();
        if( json.has( "logins" ) )
        {
            for( JsonElement element : json.getAsJsonArray( "logins" ) )
            {
                JsonObject login = element.getAsJsonObject();
                JsonElement data = login.get( "additionalData" );
                logins.add( new LoginSettings( login.get( "loginSource" ).getAsString(), login.get( "loginID" ).getAsString(),
                                               data == null || data.isJsonNull() ? null : data.getAsString() ) );
            }
        }
        return new UserAccount( id, displayName, lastAccess, type, active, values, logins );
    }

    /**
     * Writes an account as JSON.
     * @param account the account
     * @return the JSON object
     */
    private static JsonObject toJson( UserAccount account )
    {
        JsonObject json = new JsonObject();
        json.addProperty( "id", account.getID().toString() );
        json.addProperty( "displayName", account.getDisplayName() );
        json.addProperty( "lastAccess", account.getLastAccess() );
        json.addProperty( "type", account.getType().name() );
        json.addProperty( "active", account.isActive() );
        JsonObject values = new JsonObject();
        account.getValues().forEach( values::addProperty );
        json.add( "values", values );
        JsonArray logins = new JsonArray();
        for( LoginSettings login : account.getLoginSettings() )
        {
            JsonObject item = new JsonObject();
            item.addProperty( "loginSource", login.getLoginSource() );
            item.addProperty( "loginID", login.getLoginID() );
            if( login.getAdditionalData() != null )
            {
                item.addProperty( "additionalData", login.getAdditionalData() );
            }
            logins.add( item );
        }
        json.add( "logins", logins );
        return json;
    }
}
