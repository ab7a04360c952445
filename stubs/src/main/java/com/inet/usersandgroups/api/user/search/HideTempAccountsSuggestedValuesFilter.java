// Stand-in for the host server's class com.inet.usersandgroups.api.user.search.HideTempAccountsSuggestedValuesFilter (the real server is not part of this project).
package com.inet.usersandgroups.api.user.search;

import java.util.Set;

import com.inet.id.GUID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Suggests only values that at least one account holds which is not temporary, so the values of temporary accounts are
 * never offered.
 */
public class HideTempAccountsSuggestedValuesFilter implements IndexSearchEngine.SuggestedValuesFilter<GUID>
{
    private final int                                          max;

    private final IndexSearchEngine.SuggestedValuesFilter<GUID> next;

    /**
     * Creates the filter.
     * @param max the maximum number of suggestions
     * @param next a further filter a value has to pass, may be null
     */
    public HideTempAccountsSuggestedValuesFilter( int max, IndexSearchEngine.SuggestedValuesFilter<GUID> next )
    {
        this.max = max;
        this.next = next;
    }

    @Override
    public int getMaxCount()
    {
        return max;
    }

    @Override
    public boolean isAccepted( Set<GUID> ids )
    {
        UserManager manager = UserManager.getInstance();
        boolean held = ids.stream().map( manager::getUserAccount )
                          .anyMatch( account -> account != null && account.getType() != UserAccountType.Temp );
        return held && ( next == null || next.isAccepted( ids ) );
    }

    @Override
    public String toString()
    {
        return "hide temporary accounts, max " + max + ( next != null ? ", then " + next : "" );
    }
}
