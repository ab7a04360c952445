/*
 * Provides a login modification task that gives accounts a second "system" login under a new
 * domain for each login they hold under an existing domain, keeping the old login. Both entry
 * points read the "newDomain" and "existingDomain" parameters. fetchResult previews the change
 * through LoginCounter and throws ClientMessageException when the new domain is null, empty or
 * equal to the existing one ignoring case. execute runs AddLoginOperation, whose base class scans
 * all accounts, skips target ids that already exist or were already written, and calls
 * updateAccount for each remaining login.
 */
package com.inet.maintenance.server.loginmodification;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.ClientMessageException;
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
 * This class is responsible for adding domains to logins.
 *
 */
public class AddLogin implements LoginModificationTask
{
    /**
     * {@inheritDoc}
     */
    @Override
    public String getKey()
    {
        return "loginmodification.addlogin";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "loginmodification.addlogin.title" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "loginmodification.addlogin.description" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        // Priority 0, against 100 for DeleteLogin and 200 for RenameLogin.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoginModificationResultResponseData execute( HashMap<String, String> params )
    {
        return executeWith( UserManager.getInstance(), params );
    }

    /**
     * Execute a configured add domain task with the specified manager.
     * 
     * @param manager user account manager
     * @param params configured domains
     * @return result execution data.
     */
    protected LoginModificationResultResponseData executeWith( UserManager manager, HashMap<String, String> params )
    {
        String newDomain = params.get( "newDomain" );
        InetMaintenanceServerPlugin.LOGGER.info(
                "Execution of add domain current \"" + params.get( "existingDomain" ) + "\" new \"" + newDomain + "\"" );
        // All accounts are scanned and changed inside this constructor, so every update is written
        // before buildResult only reports the counts.
        AddLoginOperation operation = new AddLoginOperation( manager, params.get( "newDomain" ) ,  params.get( "existingDomain" ));
        // The result lists the number of added logins with the new domain, then the active and
        // inactive affected account counts, and a problem line only when some logins were skipped
        // as duplicates.
        LoginModificationResultResponseData data = operation.buildResult( "loginmodification.addlogin.execution.count" );
        // The entry for the new domain shows its total after the run: logins added plus logins
        // that already used it, e.g. 3 added and 2 existing give 5. The key is upper-cased to
        // match the domain keys used elsewhere.
        if( operation.getModifiedCount() > 0 )
        {
            // list the number of changed domains.
            data.setModifiedEntrys( new LocalizedKey[] { new LocalizedKey( newDomain.toUpperCase(),
                    InetMaintenanceServerPlugin.MSG.getMsg( "loginmodification.entry.name.count", newDomain,
                            Integer.valueOf( operation.getModifiedCount() + operation.getExistingCount() ) ) ) } );
        }
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoginModificationResultResponseData fetchResult( HashMap<String, String> params ) throws ClientMessageException
    {
        return informationWith( UserManager.getInstance(), params );
    }

    /**
     * Execute a information add domain task with the specified manager.
     *
     * @param manager user account manager
     * @param params configured domains
     * @return information data.
     * @throws ClientMessageException for unexpected warnings
     */
    protected LoginModificationResultResponseData informationWith( UserManager manager, HashMap<String, String> params )
            throws ClientMessageException
    {
        String newDomain = params.get( "newDomain" );
        String currentDomain = params.get( "existingDomain" );
        if( newDomain != null && newDomain.length() != 0 && !newDomain.equalsIgnoreCase( currentDomain ) )
        {
            InetMaintenanceServerPlugin.LOGGER
                    .info( "Information for add domain current \"" + currentDomain + "\" new \"" + newDomain + "\"" );
            // LoginCounter collects during construction. buildInformation subtracts target ids
            // that already exist, e.g. 4 logins in the existing domain with 1 conflict report 3,
            // and throws when no login would remain.
            LoginModificationResultResponseData data = new LoginCounter( manager, newDomain, params.get( "existingDomain" ) )
                    .buildInformation( "loginmodification.addlogin.information.count" );
            // Tags the preview data with this task's key.
            data.setKey( getKey() );
            return data;
        }
        throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "loginmodification.error.nodomain" ) );
    }

    /**
     * Supplies only the per-login write; the base class decides which logins are changed and keeps
     * the counts.
     */
    private class AddLoginOperation extends DomainLoginOperation
    {
        private AddLoginOperation( UserManager manager, String newDomain, String existingDomain )
        {
            super( manager, newDomain, existingDomain );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void updateAccount( UserManager manager, UserAccount account, String loginId, String newLoginId )
        {
            List<LoginSettings> addSettings = new ArrayList<>();
            // The login source "system" is the only one UserLoginCollector reads, so later scans
            // see the new login. newLoginId is the new domain as typed, a backslash, and the user
            // name.
            addSettings.add( new LoginSettings( "system", newLoginId, null ) );
            // the existing login is kept, nothing is removed
            List<LoginSettings> removeSettings = new ArrayList<>();
            // The remove list is empty, so the account keeps its old login and gains the new one.
            manager.updateLoginSettings( account.getID(), addSettings, removeSettings );
        }
    }

}
