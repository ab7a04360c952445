// Stand-in for the host server's class com.inet.usersandgroups.api.user.MutableUserData (the real server is not part of this project).
package com.inet.usersandgroups.api.user;

import java.util.LinkedHashMap;
import java.util.Map;

import com.inet.usersandgroups.api.UserField;

/**
 * Field values to write to user accounts with {@link UserManager#updateUserData}. A null or empty value removes the
 * field's value from the account.
 */
public class MutableUserData
{
    private final Map<UserField, Object> values = new LinkedHashMap<>();

    /**
     * Creates empty data.
     */
    public MutableUserData()
    {
    }

    /**
     * Sets the value of a field.
     * @param field the field
     * @param value the value, null to remove
     */
    public void put( UserField field, Object value )
    {
        values.put( field, value );
    }

    /**
     * Returns the values set.
     * @return the values per field, in the order set
     */
    public Map<UserField, Object> getValues()
    {
        return values;
    }
}
