package com.inet.maintenance.server.loginmodification;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.server.loginmodification.data.LoginModificationResultResponseData;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Creates information from domain changes.
 *
 */
public class LoginCounter
{

    private String domain;

    private String domainKey;

    private String existingKey;

    private List<String> newEntries;

    private Set<String> existingEntries;

    private int problemCount;

    private int activeCount;

    private int inactiveCount;

    /**
     * Create a new count object.
     * 
     * @param manager The account manager
     * @param newDomain The domain that should created for existing domains
     * @param existingDomain The domain that settings are requested
     */
    protected LoginCounter( UserManager manager, String newDomain, String existingDomain )
    {
        this.domainKey = newDomain.toUpperCase();
        this.domain = newDomain;
        this.existingKey = existingDomain.toUpperCase();
        this.newEntries = new ArrayList<>();
        this.existingEntries = new HashSet<>();
        // All accounts are read in the constructor, so the counts are fixed once the object
        // exists.
        List<UserLoginCollector.AccountLogins> accounts = new UserLoginCollector().collectAccounts( manager );
        for( UserLoginCollector.AccountLogins accountLogins : accounts )
        {
            collectAccount( accountLogins );
        }
    }

    /**
     * Add the login count for a single user account to the operation.
     *
     * @param accountLogins The logins for a user account
     */
    public void collectAccount( UserLoginCollector.AccountLogins accountLogins )
    {
        boolean affected = false;
        for( UserLoginCollector.LoginEntry loginEntry : accountLogins.getLogins() )
        {
            if( existingKey.equals( loginEntry.getDomainKey() ) )
            {
                // The id is built in the same upper-case backslash form as the normalized id, so
                // it can be compared directly with the existing entries.
                String id = domainKey + "\\" + loginEntry.getUserName().toUpperCase();
                // A list, not a set, so every login that would be created counts even when two of
                // them give the same id.
                newEntries.add( id );
                affected = true;
            }
            else if( domainKey.equals( loginEntry.getDomainKey() ) )
            {
                // Logins already in the new domain are gathered so that clashes with ids that
                // would be created can be found.
                existingEntries.add( loginEntry.getNormalizedId() );
            }
        }
        if( affected )
        {
            if( accountLogins.getAccount().isActive() )
            {
                activeCount++;
            }
            else
            {
                inactiveCount++;
            }
        }
    }

    /**
     * Add informations with used count of new logins
     * 
     * @param messageKey the message key for the first line
     * @return the data
     * @throws ClientMessageException for unexpected warnings
     */
    protected LoginModificationResultResponseData buildInformation( String messageKey ) throws ClientMessageException
    {
        // Each existing id is counted once at most, even if several new ids equal it, because the
        // inner loop leaves on the first match.
        outer: for( String existingId : existingEntries )
        {
            InetMaintenanceServerPlugin.LOGGER.debug( "EXIST -" + existingId + "-" );
            // count the existing ids that would be created again
            for( String newId : newEntries )
            {
                if( newId.equals( existingId ) )
                {
                    problemCount++;
                    continue outer;
                }
            }
        }
        if( InetMaintenanceServerPlugin.LOGGER.isDebug() )
        {
            for( String newId : newEntries )
            {
                InetMaintenanceServerPlugin.LOGGER.debug( "NEW -" + newId + "-" );
            }
        }
        // At least one login must be creatable without clashing; for example 3 new ids where 3
        // already exist leaves 0 and throws.
        if( newEntries.size() - problemCount < 1 )
        {
            throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "loginmodification.error.nousers" ) );
        }
        LoginModificationResultResponseData data = new LoginModificationResultResponseData();
        List<String> result = new ArrayList<>();
        result.add( InetMaintenanceServerPlugin.MSG.getMsg( messageKey, newEntries.size() - problemCount,
                domain ) );
        result.add(
                InetMaintenanceServerPlugin.MSG.getMsg( "loginmodification.affected.execution.count", activeCount,
                        inactiveCount ) );
        if( problemCount > 0 )
        {
            result.add(
                    InetMaintenanceServerPlugin.MSG.getMsg( "loginmodification.problem.execution.count", problemCount ) );
        }
        data.setResult( result );
        return data;
    }
}
