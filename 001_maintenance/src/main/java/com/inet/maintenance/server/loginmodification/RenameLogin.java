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
 * This class is responsible for renaming the domain of logins.
 *
 */
public class RenameLogin implements LoginModificationTask
{
    /**
     * {@inheritDoc}
     */
    @Override
    public String getKey()
    {
        return "loginmodification.renamelogin";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "loginmodification.renamelogin.title" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "loginmodification.renamelogin.description" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 200;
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
     * Rename the domain at every login that is matching context to an existing one.
     * 
     * @param manager user account manager
     * @param params configured domains
     * @return result execution data.
     */
    protected LoginModificationResultResponseData executeWith( UserManager manager, HashMap<String, String> params )
    {
        String newDomain = params.get( "newDomain" );
        String currentDomain = params.get( "existingDomain" );
        InetMaintenanceServerPlugin.LOGGER
                .info( "Execution of rename domain current \"" + currentDomain + "\" new \"" + newDomain + "\"" );
        RenameLoginOperation operation = new RenameLoginOperation( manager, newDomain, params.get( "existingDomain" ) );
        LoginModificationResultResponseData data =
                operation.buildResult( "loginmodification.renamelogin.execution.count" );
        // With no renamed login no entries are set, so neither domain list is changed.
        if( operation.getModifiedCount() > 0 )
        {
            // list the number of changed domains. The existing domain gets the count of remaining logins or an empty string.
            data.setModifiedEntrys( new LocalizedKey[] {
                    new LocalizedKey( newDomain.toUpperCase(),
                            InetMaintenanceServerPlugin.MSG.getMsg( "loginmodification.entry.name.count", newDomain,
                                    Integer.valueOf( operation.getModifiedCount() + operation.getExistingCount() ) ) ),
                    operation.getProblemCount() > 0
                            ? new LocalizedKey( currentDomain.toUpperCase(), // put key directly in. Key is normalized to
                                                                             // upper case.
                                    InetMaintenanceServerPlugin.MSG.getMsg( "loginmodification.entry.name.count", currentDomain,
                                            Integer.valueOf( operation.getProblemCount() ) ) )
                            : new LocalizedKey( currentDomain.toUpperCase(), "" ) } );
        }
        return data;
    }

    /**
     * Count the logins that would be renamed, without changing them.
     * 
     * @param params data for the requested domain
     * @return the information data.
     *
     * @throws ClientMessageException when no valid new domain is given or no login would be renamed.
     */
    @Override
    public LoginModificationResultResponseData fetchResult( HashMap<String, String> params ) throws ClientMessageException
    {
        return informationWith( UserManager.getInstance(), params );
    }

    /**
     * Add information data with used count of new logins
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
        // A rename to the same domain, ignoring case, is refused as invalid input.
        if( newDomain != null && newDomain.length() != 0 && !newDomain.equalsIgnoreCase( currentDomain ) )
        {
            InetMaintenanceServerPlugin.LOGGER
                    .info( "Infos for rename domain current \"" + currentDomain + "\" new \"" + newDomain + "\"" );
            LoginModificationResultResponseData data =
                    new LoginCounter( manager, newDomain, currentDomain ).buildInformation(
                            "loginmodification.renamelogin.information.count" );
            data.setKey( getKey() );
            return data;
        }
        throw new ClientMessageException( InetMaintenanceServerPlugin.MSG.getMsg( "loginmodification.error.nodomain" ) );
    }

    private class RenameLoginOperation extends DomainLoginOperation
    {
        private RenameLoginOperation( UserManager manager, String newDomain, String existingDomain )
        {
            super( manager, newDomain, existingDomain );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void updateAccount( UserManager manager, UserAccount account, String loginId, String newLoginId )
        {
            // The old setting is found by its exact original id; the get assumes it still exists
            // on the account.
            LoginSettings currentSetting = account.getLoginSettings().stream().filter(
                    s -> "system".equals( s.getLoginSource() ) && loginId.equals( s.getLoginID() ) ).findFirst().get();

            List<LoginSettings> addSettings = new ArrayList<>();
            // The additional data of the old setting moves over to the renamed login.
            addSettings.add( new LoginSettings( "system", newLoginId, currentSetting.getAdditionalData() ) );

            List<LoginSettings> removeSettings = new ArrayList<>();
            removeSettings.add( currentSetting );
            // Adding the new setting and removing the old one in one call replaces the login
            // instead of adding a second one.
            manager.updateLoginSettings( account.getID(), addSettings, removeSettings );
        }
    }

}
