// Stand-in for the host server's class com.inet.usersandgroups.user.search.SearchTagLocked (the real server is not part of this project).
package com.inet.usersandgroups.user.search;

import com.inet.search.SearchTag;

/**
 * The index tag "locked" of the user accounts: 1 for an account with a lock message, 0 otherwise.
 */
public class SearchTagLocked extends SearchTag
{
    /** The name of the tag. */
    public static final String NAME = "locked";

    /**
     * Creates the tag.
     */
    public SearchTagLocked()
    {
        super( NAME, "Locked", false );
    }

    /**
     * Returns the index value for a lock state.
     * @param locked whether the account is locked
     * @return 1 if locked, else 0
     */
    public static int valueAsInt( boolean locked )
    {
        return locked ? 1 : 0;
    }
}
