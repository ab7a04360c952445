package com.inet.maintenance.server.loginmodification;

import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.server.loginmodification.data.LoginModificationResultResponseData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is the base class for domain changes on logins.
 *
 */
public abstract class DomainLoginOperation
{

    private String domain;

    private String domainKey;

    private String existingKey;

    private Set<String> existingEntries;

    private Set<String> writtenEntries = new HashSet<>();

    private UserManager manager;

    private int problemCount;

    private int activeCount;

    private int inactiveCount;

    private int modifiedCount;

    /**
     * Create a new operation. Collect the existing and modified entries.
     * 
     * @param manager The account manager
     * @param newDomain The domain that should created for existing domains
     * @param existingDomain The domain that settings are requested
     */
    protected DomainLoginOperation( UserManager manager, String newDomain, String existingDomain )
    {
        // Keys are upper case so domain matching ignores case, while the original spelling of the
        // new domain is kept for the written login.
        this.domainKey = newDomain.toUpperCase();
        this.domain = newDomain;
        this.existingKey = existingDomain.toUpperCase();
        this.manager = manager;
        this.existingEntries = new HashSet<>();
        List<UserLoginCollector.AccountLogins> accounts = new UserLoginCollector().collectAccounts( manager );

        // collect existing first to check conflicting logins
        for( UserLoginCollector.AccountLogins accountLogins : accounts )
        {
            collectExisting( accountLogins );
        }

        // apply modification.
        for( UserLoginCollector.AccountLogins accountLogins : accounts )
        {
            applyAccount( accountLogins );
        }
    }

    private void collectExisting( UserLoginCollector.AccountLogins accountLogins )
    {
        for( UserLoginCollector.LoginEntry loginEntry : accountLogins.getLogins() )
        {
            if( domainKey.equals( loginEntry.getDomainKey() ) )
            {
                existingEntries.add( loginEntry.getNormalizedId() );
            }
        }
    }

    private void applyAccount( UserLoginCollector.AccountLogins accountLogins )
    {
        boolean affected = false;
        for( UserLoginCollector.LoginEntry loginEntry : accountLogins.getLogins() )
        {
            String currentDomain = loginEntry.getDomainKey();
            if( existingKey.equals( currentDomain ) )
            {
                String id = domainKey + "\\" + loginEntry.getUserName().toUpperCase();
                // A login whose target id already exists or was just written is skipped and
                // counted as a problem instead of making a duplicate.
                if( existingEntries.contains( id ) || !writtenEntries.add( id ) )
                {
                    problemCount++;
                    continue;
                }
                updateAccount( manager, accountLogins.getAccount(), loginEntry.getLoginId(),
                        domain + "\\" + loginEntry.getUserName() );
                // only if REALLY done increase modified counter
                affected = true;
                modifiedCount++;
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
     * Counts logins actually written, not accounts.
     */
    protected int getModifiedCount()
    {
        return modifiedCount;
    }

    /**
     * The number of distinct normalized ids that were in the new domain before any change.
     */
    protected int getExistingCount()
    {
        return existingEntries.size();
    }

    protected int getProblemCount()
    {
        return problemCount;
    }

    /**
     * Update a single account with the transformed login id.
     * 
     * @param manager The account manager
     * @param account The user account
     * @param loginId The old full login id
     * @param newLoginId The new full login id
     */
    protected abstract void updateAccount( UserManager manager, UserAccount account, String loginId, String newLoginId );

    /**
     * Add information data with used count of new logins
     * 
     * @param messageKey the message key for the first line
     * @return the data
     */
    protected LoginModificationResultResponseData buildResult( String messageKey )
    {
        LoginModificationResultResponseData data = new LoginModificationResultResponseData();
        List<String> result = new ArrayList<>();
        result.add( InetMaintenanceServerPlugin.MSG.getMsg( messageKey, Integer.valueOf( getModifiedCount() ),
                domain ) );
        result.add(
                InetMaintenanceServerPlugin.MSG.getMsg( "loginmodification.affected.execution.count", activeCount,
                        inactiveCount ) );
        if( problemCount > 0 )
        {
            result.add(
                    InetMaintenanceServerPlugin.MSG.getMsg( "loginmodification.problem.execution.count",
                            Integer.valueOf( getProblemCount() ) ) );
        }
        data.setResult( result );
        return data;
    }
}
