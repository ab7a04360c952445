// Stand-in for the host server's class com.inet.usersandgroups.api.user.UserAccountType (the real server is not part of this project).
package com.inet.usersandgroups.api.user;

/**
 * The kind of a user account; its name is the value of the index tag "useraccounttype".
 */
public enum UserAccountType
{
    /** A normal account. */
    Standard,
    /** A temporary account, e.g. for a guest. */
    Temp
}
