package com.inet.maintenance.server.loginmodification;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.server.loginmodification.api.LoginModificationTask;
import com.inet.maintenance.server.loginmodification.data.LoginModificationResultResponseData;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is responsible for removing domains from logins.
 *
 */
public class DeleteLogin implements LoginModificationTask
{
    /**
     * {@inheritDoc}
     */
    @Override
    public String getKey()
    {
        return "loginmodification.deletelogin";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "loginmodification.deletelogin.title" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "loginmodification.deletelogin.description" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 100;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoginModificationResultResponseData execute( HashMap<String, String> params )
    {
        // Execution and information share one code path; the flag alone decides whether login
        // settings are removed.
        return run( UserManager.getInstance(), params, true );
    }

    /**
     * Count the logins of the requested domain that would be deleted, without changing them.
     *
     * @param params data for the requested domain
     * @return the information data.
     */
    @Override
    public LoginModificationResultResponseData fetchResult( HashMap<String, String> params )
    {
        return run( UserManager.getInstance(), params, false );
    }

    /**
     * Execution of the specified manager that will do the real work.
     *
     * @param manager Account manager
     * @param params task parameter and a domain
     * @param execution flag that indicate that the options are applied.
     * @return the result data with the counts of logins and accounts.
     */
    protected LoginModificationResultResponseData run( UserManager manager, HashMap<String, String> params,
            boolean execution )
    {
        // A null existing domain fails in the operation constructor on the upper-case conversion.
        String existingDomain = params.get( "existingDomain" );
        InetMaintenanceServerPlugin.LOGGER
                .info( "Delete domain \"" + existingDomain + "\" " + ( execution ? "Execution" : "Information" ) );
        LoginModificationResultResponseData data =
                new DeleteLoginOperation( manager, existingDomain, execution ).buildResult();
        data.setKey( getKey() );
        if( execution )
        {
            // The deleted domain is listed with an empty label because none of its logins remain.
            data.setModifiedEntrys( new LocalizedKey[] { new LocalizedKey( existingDomain.toUpperCase(), "" ) } );
        }
        return data;
    }

    /**
     * Like the other operations, all work happens in the constructor, so creating an instance with
     * execution set removes logins at once.
     */
    private class DeleteLoginOperation
    {
        private UserManager manager;

        private boolean execution;

        private String domainKey;

        private String domain;

        private int matchCount;

        private int activeCount;

        private int inactiveCount;

        /**
         * Create a new model of all data that is present on the server. But only for one domain.
         * 
         * @param manager user account manager
         * @param domain the domain that settings are requested
         * @param execution flag that indicate if changes are write to the manager
         */
        protected DeleteLoginOperation( UserManager manager, String domain, boolean execution )
        {
            this.manager = manager;
            // Domains are compared in upper case, so "corp" also matches logins in "CORP" or
            // "Corp".
            this.domainKey = domain.toUpperCase();
            this.execution = execution;
            this.domain = domain;
            List<UserLoginCollector.AccountLogins> accounts = new UserLoginCollector().collectAccounts( manager );
            for( UserLoginCollector.AccountLogins accountLogins : accounts )
            {
                processAccount( accountLogins );
            }
        }

        private void processAccount( UserLoginCollector.AccountLogins accountLogins )
        {
            boolean match = false;
            UserAccount account = accountLogins.getAccount();
            for( UserLoginCollector.LoginEntry loginEntry : accountLogins.getLogins() )
            {
                if( domainKey.equals( loginEntry.getDomainKey() ) )
                {
                    if( execution )
                    {
                        // The setting is looked up again by its exact original login id, because
                        // the entry only keeps the parsed form; the get assumes the collected
                        // login is still present on the account.
                        LoginSettings currentSetting = account.getLoginSettings().stream().filter(
                                s -> "system".equals( s.getLoginSource() ) && loginEntry.getLoginId().equals( s.getLoginID() ) )
                                .findFirst().get();

                        List<LoginSettings> addSettings = new ArrayList<>();
                        // the matching login settings are removed
                        List<LoginSettings> removeSettings = new ArrayList<>();
                        removeSettings.add( currentSetting );
                        // Each matching login is removed with its own update call, so an account
                        // with two matching logins is updated twice.
                        manager.updateLoginSettings( account.getID(), addSettings, removeSettings );
                    }
                    // The count goes up in information mode too, so both modes report the same
                    // number of logins.
                    matchCount++;
                    match = true;
                }
            }
            // An account is counted once as active or inactive no matter how many of its logins
            // matched.
            if( match )
            {
                if( account.isActive() )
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
         * Add informations with the count of matching logins
         *
         * @return the data
         */
        protected LoginModificationResultResponseData buildResult()
        {
            LoginModificationResultResponseData data = new LoginModificationResultResponseData();
            List<String> result = new ArrayList<>();
            result.add( InetMaintenanceServerPlugin.MSG.getMsg(
                    execution ? "loginmodification.deletelogin.execution.count"
                            : "loginmodification.deletelogin.information.count",
                    Integer.valueOf( matchCount ), domain ) );
            // The second line reports accounts, not logins, split into active and inactive.
            result.add(
                    InetMaintenanceServerPlugin.MSG.getMsg( "loginmodification.affected.execution.count", activeCount,
                            inactiveCount ) );
            data.setResult( result );
            return data;
        }
    }

}
