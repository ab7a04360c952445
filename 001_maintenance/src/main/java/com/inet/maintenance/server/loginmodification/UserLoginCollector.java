package com.inet.maintenance.server.loginmodification;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The collector provides access to user account logins in a structure that allows to apply modifications
 * directly.
 *
 */
public final class UserLoginCollector
{

    /**
     * Collect all user accounts that contains system logins.
     * 
     * @param manager an account manager
     * @return list of all accounts with system logins
     */
    public List<AccountLogins> collectAccounts( UserManager manager )
    {
        List<AccountLogins> processList = new ArrayList<AccountLogins>();
        // Accounts that no longer resolve while iterating are skipped, not treated as an error.
        Iterator<GUID> iteratorOverUserAccountIDs = manager.getIteratorOverUserAccountIDs();
        while( iteratorOverUserAccountIDs.hasNext() )
        {
            GUID id = iteratorOverUserAccountIDs.next();
            UserAccount userAccount = manager.getUserAccount( id );
            if( userAccount == null )
            {
                continue;
            }
            // Only logins with source "system" are gathered; other sources are never touched by
            // the login tasks.
            List<String> logins =
                    userAccount.getLoginSettings().stream().filter( s -> "system".equals( s.getLoginSource() ) )
                            .map( LoginSettings::getLoginID ).collect( Collectors.toList() );
            // Accounts without any system login are left out, so later loops never see an empty
            // login list.
            if( !logins.isEmpty() )
            {
                processList.add( new AccountLogins( userAccount, toLoginEntries( logins ) ) );
            }
        }
        return processList;
    }

    private List<LoginEntry> toLoginEntries( List<String> logins )
    {
        List<LoginEntry> loginEntries = new ArrayList<LoginEntry>();
        for( String login : logins )
        {
            loginEntries.add( new LoginEntry( login ) );
        }
        return loginEntries;
    }

    /**
     * Access to the logins for a user account provided by {@link UserLoginCollector#collectAccounts(UserManager)}.
     *
     */
    public static final class AccountLogins
    {

        private final UserAccount account;

        private final List<LoginEntry> logins;

        private AccountLogins( UserAccount account, List<LoginEntry> logins )
        {
            this.account = account;
            this.logins = logins;
        }

        /**
         * The user account.
         * 
         * @return the account
         */
        public UserAccount getAccount()
        {
            return account;
        }

        /**
         * The list of logins
         * 
         * @return all logins
         */
        public List<LoginEntry> getLogins()
        {
            return logins;
        }
    }

    /**
     * An entry for the login. The class support access to all login parts independent of format changes.
     *
     */
    public static final class LoginEntry
    {
        private String domainKey;

        private String userName;

        private String normalizedId;

        private String loginId;

        private String domain;

        private LoginEntry( String loginId )
        {
            this.loginId = loginId;
            // Forward slashes are treated as domain separators, so "corp/anna" and "corp\anna"
            // give the same normalized id.
            normalizedId = loginId.replace( '/', '\\' );
            // Only the first separator splits the id; for example "a\b\c" gives domain "a" and
            // user name "b\c".
            if( normalizedId.indexOf( '\\' ) > -1 )
            {
                domain = normalizedId.substring( 0, normalizedId.indexOf( '\\' ) );
                domainKey = domain.toUpperCase();
                userName = normalizedId.substring( normalizedId.indexOf( '\\' ) + 1 );
            }
            else
            {
                // A login without a separator has a null domain and domain key, so it never
                // matches any domain.
                userName = loginId;
            }
            // Upper-cased only after the split, so the domain and user name keep their original
            // case.
            normalizedId = normalizedId.toUpperCase();
        }

        /**
         * Returns the domain part in upper case, or null if the login has no domain. This key can be used to compare
         * domains.
         * 
         * @return the domain key
         */
        public String getDomainKey()
        {
            return domainKey;
        }

        /**
         * Returns the full id with backslash separator in upper case. This key is used to check if there is a
         * duplicated login for the user.
         * 
         * @return the normalized id
         */
        public String getNormalizedId()
        {
            return normalizedId;
        }

        /**
         * The user name without domain part.
         * 
         * @return the name
         */
        public String getUserName()
        {
            return userName;
        }

        /**
         * The full original login id.
         * 
         * @return the id
         */
        public String getLoginId()
        {
            return loginId;
        }

        /**
         * The domain part.
         * 
         * @return the login domain part.
         */
        public String getDomain()
        {
            return domain;
        }
    }
}
