// Stand-in for the host server's class com.inet.search.SearchResult (the real server is not part of this project).
package com.inet.search;

import java.util.List;

/**
 * The hits of a search, in the order of the index.
 * @param <T> the type of the IDs of the index
 */
public class SearchResult<T>
{
    private final List<SearchResultEntry<T>> entries;

    /**
     * Creates a result.
     * @param entries the hits; the list is kept and handed out by {@link #getEntries()}
     */
    public SearchResult( List<SearchResultEntry<T>> entries )
    {
        this.entries = entries;
    }

    /**
     * Returns the hits. It is always the same mutable list, so a caller can remove hits from it.
     * @return the hits
     */
    public List<SearchResultEntry<T>> getEntries()
    {
        return entries;
    }

    /**
     * Returns the number of hits.
     * @return the number of hits
     */
    public int size()
    {
        return entries.size();
    }
}
