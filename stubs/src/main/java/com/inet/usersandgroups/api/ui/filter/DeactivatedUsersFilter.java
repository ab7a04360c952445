// Stand-in for a UserOrGroupFilter that the host server offers (the real server is not part of this project).
package com.inet.usersandgroups.api.ui.filter;

import java.util.Iterator;

import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The filter "deactivated accounts only": searches with the prefix "active:false " and removes every hit whose account
 * is active or gone.
 */
public class DeactivatedUsersFilter implements UserOrGroupFilter
{
    /** The extension name of the filter. */
    public static final String NAME = "deactivatedusers";

    @Override
    public String getExtensionName()
    {
        return NAME;
    }

    @Override
    public String getDisplayName()
    {
        return "Deactivated accounts only";
    }

    @Override
    public Type getFilterType()
    {
        return Type.user;
    }

    @Override
    public boolean isApplicable()
    {
        return true;
    }

    @Override
    public int getPriority()
    {
        return 100;
    }

    @Override
    public String getSearchPrefix()
    {
        return "active:false ";
    }

    @Override
    public void filterEntries( Iterator<? extends SearchResultEntry> entries, Type type )
    {
        if( type != Type.user )
        {
            return;
        }
        UserManager manager = UserManager.getInstance();
        while( entries.hasNext() )
        {
            Object id = entries.next().getId();
            UserAccount account = id instanceof GUID ? manager.getUserAccount( (GUID)id ) : null;
            if( account == null || account.isActive() )
            {
                entries.remove();
            }
        }
    }
}
