// Stand-in for the host server's class com.inet.usersandgroups.api.UserField (the real server is not part of this project).
package com.inet.usersandgroups.api;

/**
 * A field of the user data, e.g. the email address. The stand-in stores every field value as a String.
 */
public class UserField
{
    private final String key;

    private final Object defaultValue;

    /**
     * Creates a field.
     * @param key the key under which accounts store the value
     * @param defaultValue the value of an account that has none, may be null
     */
    public UserField( String key, Object defaultValue )
    {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the key of the field.
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Returns the value of an account that has none.
     * @return the default value, may be null
     */
    public Object getDefaultValue()
    {
        return defaultValue;
    }

    @Override
    public String toString()
    {
        return key;
    }
}
