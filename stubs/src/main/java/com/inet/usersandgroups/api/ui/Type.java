// Stand-in for the host server's class com.inet.usersandgroups.api.ui.Type (the real server is not part of this project).
package com.inet.usersandgroups.api.ui;

/**
 * The kind of entry a user interface part deals with.
 */
public enum Type
{
    /** User accounts. */
    user,
    /** User groups. */
    group
}
