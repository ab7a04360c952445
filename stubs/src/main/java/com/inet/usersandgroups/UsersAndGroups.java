// Stand-in for the host server's class com.inet.usersandgroups.UsersAndGroups (the real server is not part of this project).
package com.inet.usersandgroups;

import java.util.LinkedHashMap;
import java.util.Map;

import com.inet.classloader.I18nMessages;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.UserField;

/**
 * Constants of the users and groups management: texts, permissions and the user fields.
 */
public class UsersAndGroups
{
    /** The texts of the users and groups management. */
    public static final I18nMessages            MSG                                             =
                    new I18nMessages( "com.inet.usersandgroups.i18n.LanguageResources", UsersAndGroups.class );

    /** The permission to create and edit user accounts. */
    public static final Permission              PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS =
                    Permission.valueOfExistingOrCreate( "usersandgroupsmanager_createusers" );

    private static final Map<String, UserField> FIELDS                                          = new LinkedHashMap<>();

    /** The lock message of an account; an account with a (non-empty) lock message is locked. */
    public static final UserField               FIELD_USER_LOCKED                               = field( "userlocked", null );

    /** The email addresses of an account, separated by commas. */
    public static final UserField               FIELD_EMAIL                                     = field( "email", null );

    /** The department of an account. */
    public static final UserField               FIELD_DEPARTMENT                                = field( "department", null );

    /** The language of an account (a language code). */
    public static final UserField               FIELD_LANGUAGE                                  = field( "language", "en" );

    /**
     * Creates a field and adds it to the known fields.
     * @param key the key
     * @param defaultValue the default value
     * @return the field
     */
    private static UserField field( String key, Object defaultValue )
    {
        UserField field = new UserField( key, defaultValue );
        FIELDS.put( key, field );
        return field;
    }

    /**
     * Returns the user field of a key.
     * @param key the key
     * @return the field or null if there is no field of that key
     */
    public static UserField getFieldByKey( String key )
    {
        return FIELDS.get( key );
    }
}
