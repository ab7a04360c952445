// Stand-in for the host server's class com.inet.usersandgroups.api.user.AuthGroupManager (the real server is not part of this project).
package com.inet.usersandgroups.api.user;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

/**
 * The groups that come from the login sources. In the stand-in these are the login domains of the accounts: every
 * login "DOMAIN\name" (or "DOMAIN/name") of a source makes the account a member of the group "source:DOMAIN". The
 * groups are computed from the {@link UserManager}; their index is "authgroups".
 */
public class AuthGroupManager
{
    private static AuthGroupManager         instance;

    private final IndexSearchEngine<String> searchEngine;

    /**
     * Creates the manager and indexes the groups.
     */
    private AuthGroupManager()
    {
        List<SearchTag> tags = List.of( new SearchTag( "name", "Name", true ), new SearchTag( "loginsource", "Login source", false ),
                                        new SearchTag( "members", "Members", false ) );
        searchEngine = new IndexSearchEngine<>( "authgroups", tags, AuthGroupManager::getAuthGroupIDs, AuthGroupManager::getIndexValues );
        searchEngine.reIndex();
    }

    /**
     * Returns the manager.
     * @return the manager, created on first use
     */
    public static synchronized AuthGroupManager getInstance()
    {
        if( instance == null )
        {
            instance = new AuthGroupManager();
        }
        return instance;
    }

    /**
     * Returns the search index of the groups.
     * @return the engine "authgroups"
     */
    public IndexSearchEngine<String> getSearchEngine()
    {
        return searchEngine;
    }

    /**
     * Returns the ID of the group a login belongs to.
     * @param login the login
     * @return "source:DOMAIN", or null for a login without domain
     */
    static String getAuthGroupID( LoginSettings login )
    {
        String loginID = login.getLoginID().replace( '/', '\\' );
        int separator = loginID.indexOf( '\\' );
        return separator <= 0 ? null : login.getLoginSource() + ":" + loginID.substring( 0, separator ).toUpperCase( Locale.ROOT );
    }

    /**
     * Returns the IDs of all groups.
     * @return the IDs, sorted
     */
    private static TreeSet<String> getAuthGroupIDs()
    {
        TreeSet<String> ids = new TreeSet<>();
        for( UserAccount account : UserManager.getInstance().getAccounts() )
        {
            for( LoginSettings login : account.getLoginSettings() )
            {
                String id = getAuthGroupID( login );
                if( id != null )
                {
                    ids.add( id );
                }
            }
        }
        return ids;
    }

    /**
     * Returns the index values of a group.
     * @param id the ID
     * @return name, login source and number of members, or null if no account is a member
     */
    private static Map<String, ?> getIndexValues( String id )
    {
        int members = 0;
        for( UserAccount account : UserManager.getInstance().getAccounts() )
        {
            if( account.getLoginSettings().stream().anyMatch( login -> id.equals( getAuthGroupID( login ) ) ) )
            {
                members++;
            }
        }
        if( members == 0 )
        {
            return null;
        }
        Map<String, Object> values = new HashMap<>();
        values.put( "name", id.substring( id.indexOf( ':' ) + 1 ) );
        values.put( "loginsource", id.substring( 0, id.indexOf( ':' ) ) );
        values.put( "members", members );
        return values;
    }
}
