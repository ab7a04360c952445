// Stand-in for the host server's class com.inet.usersandgroups.api.user.LoginSettings (the real server is not part of this project).
package com.inet.usersandgroups.api.user;

import java.util.Locale;
import java.util.Objects;

/**
 * One way to log in to an account: a login source (e.g. "system") and the login ID there (e.g. "CORP\alice"). Two
 * settings are equal when source and ID are equal, the ID ignoring case.
 */
public class LoginSettings
{
    private final String loginSource;

    private final String loginID;

    private final String additionalData;

    /**
     * Creates a login setting.
     * @param loginSource the login source, e.g. "system"
     * @param loginID the ID at the source, e.g. "CORP\alice"
     * @param additionalData data the source keeps with the login, may be null
     */
    public LoginSettings( String loginSource, String loginID, String additionalData )
    {
        this.loginSource = loginSource;
        this.loginID = loginID;
        this.additionalData = additionalData;
    }

    /**
     * Returns the login source.
     * @return the source, e.g. "system"
     */
    public String getLoginSource()
    {
        return loginSource;
    }

    /**
     * Returns the login ID at the source.
     * @return the ID
     */
    public String getLoginID()
    {
        return loginID;
    }

    /**
     * Returns the data the source keeps with the login.
     * @return the data, may be null
     */
    public String getAdditionalData()
    {
        return additionalData;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof LoginSettings) )
        {
            return false;
        }
        LoginSettings other = (LoginSettings)obj;
        return Objects.equals( loginSource, other.loginSource ) && loginID != null && loginID.equalsIgnoreCase( other.loginID );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( loginSource, loginID == null ? null : loginID.toLowerCase( Locale.ROOT ) );
    }

    @Override
    public String toString()
    {
        return loginSource + ":" + loginID;
    }
}
