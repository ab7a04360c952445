// Stand-in for the host server's class com.inet.search.command.SearchCommand (the real server is not part of this project).
package com.inet.search.command;

import java.util.ArrayList;
import java.util.List;

/**
 * A search: a list of conditions that all have to match. No condition matches every entry.
 */
public class SearchCommand
{
    private final List<SearchCondition> searchExpression = new ArrayList<>();

    /**
     * Creates a command without conditions.
     */
    public SearchCommand()
    {
    }

    /**
     * Creates a command with one condition.
     * @param condition the condition
     */
    public SearchCommand( SearchCondition condition )
    {
        searchExpression.add( condition );
    }

    /**
     * Returns the conditions; the list is mutable and belongs to this command.
     * @return the conditions
     */
    public List<SearchCondition> getSearchExpression()
    {
        return searchExpression;
    }

    @Override
    public String toString()
    {
        return searchExpression.toString();
    }
}
