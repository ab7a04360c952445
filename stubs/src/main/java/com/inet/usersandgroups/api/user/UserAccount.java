// Stand-in for the host server's class com.inet.usersandgroups.api.user.UserAccount (the real server is not part of this project).
package com.inet.usersandgroups.api.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserField;

/**
 * A user account as read from the {@link UserManager}: an unchangeable snapshot. Changes go through the manager.
 */
public class UserAccount
{
    private final GUID                id;

    private final String              displayName;

    private final long                lastAccess;

    private final UserAccountType     type;

    private final boolean             active;

    private final Map<String, String> values;

    private final List<LoginSettings> logins;

    /**
     * Creates a snapshot.
     * @param id the ID
     * @param displayName the display name
     * @param lastAccess the time of the last access in ms since 1970, 0 if never used
     * @param type the kind of account
     * @param active false if the account is deactivated
     * @param values the field values per field key (the lock message under {@code UsersAndGroups.FIELD_USER_LOCKED})
     * @param logins the logins
     */
    UserAccount( GUID id, String displayName, long lastAccess, UserAccountType type, boolean active,
                        Map<String, String> values, List<LoginSettings> logins )
    {
        this.id = id;
        this.displayName = displayName;
        this.lastAccess = lastAccess;
        this.type = type;
        this.active = active;
        this.values = Collections.unmodifiableMap( new LinkedHashMap<>( values ) );
        this.logins = Collections.unmodifiableList( new ArrayList<>( logins ) );
    }

    /**
     * Returns the ID.
     * @return the ID
     */
    public GUID getID()
    {
        return id;
    }

    /**
     * Returns the display name.
     * @return the display name
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Returns the time of the last access.
     * @return ms since 1970, 0 if the account was never used
     */
    public long getLastAccess()
    {
        return lastAccess;
    }

    /**
     * Returns the kind of account.
     * @return the type
     */
    public UserAccountType getType()
    {
        return type;
    }

    /**
     * Returns whether the account is active (not deactivated).
     * @return true if active
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Returns the logins of the account.
     * @return an unchangeable list
     */
    public List<LoginSettings> getLoginSettings()
    {
        return logins;
    }

    /**
     * Returns the value of a field.
     * @param field the field
     * @return the stored value, else the field's default value (null for the lock message of an unlocked account)
     */
    public Object getValue( UserField field )
    {
        String value = values.get( field.getKey() );
        return value != null ? value : field.getDefaultValue();
    }

    /**
     * Returns all stored field values.
     * @return an unchangeable map from field key to value
     */
    public Map<String, String> getValues()
    {
        return values;
    }

    @Override
    public String toString()
    {
        return displayName + " (" + id + ")";
    }
}
