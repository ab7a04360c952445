// Stand-in for the host server's class com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter (the real server is not part of this project).
package com.inet.usersandgroups.api.ui.filter;

import java.util.Iterator;

import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;

/**
 * A filter a user can choose in lists of users or groups. It narrows a search twice: its search prefix is put in front
 * of the search text, and {@link #filterEntries} removes hits afterwards. Registered in the {@code ServerPluginManager}
 * and found there by its extension name.
 */
public interface UserOrGroupFilter
{
    /**
     * Returns the name under which the filter is registered and chosen.
     * @return the extension name
     */
    String getExtensionName();

    /**
     * Returns the name shown to a user.
     * @return the display name
     */
    String getDisplayName();

    /**
     * Returns what the filter filters.
     * @return users or groups
     */
    Type getFilterType();

    /**
     * Returns whether the filter can be offered now.
     * @return true if applicable
     */
    boolean isApplicable();

    /**
     * Returns the position among the filters, lower first.
     * @return the priority
     */
    int getPriority();

    /**
     * Returns the text put in front of the search text, in the "tag:value" syntax of the search.
     * @return the prefix, ends with a space if not empty
     */
    String getSearchPrefix();

    /**
     * Removes the hits that do not pass the filter, through the iterator.
     * @param entries the hits; the IDs are GUIDs of users or groups
     * @param type what the hits are
     */
    void filterEntries( Iterator<? extends SearchResultEntry> entries, Type type );
}
