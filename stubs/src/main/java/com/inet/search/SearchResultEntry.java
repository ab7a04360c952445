// Stand-in for the host server's class com.inet.search.SearchResultEntry (the real server is not part of this project).
package com.inet.search;

/**
 * One hit of a search: the ID of the found entry.
 * @param <T> the type of the IDs of the index
 */
public class SearchResultEntry<T>
{
    private final T id;

    /**
     * Creates a hit.
     * @param id the ID of the found entry
     */
    public SearchResultEntry( T id )
    {
        this.id = id;
    }

    /**
     * Returns the ID of the found entry.
     * @return the ID
     */
    public T getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return String.valueOf( id );
    }
}
