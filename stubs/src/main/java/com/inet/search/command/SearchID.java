// Stand-in for the host server's class com.inet.search.command.SearchID (the real server is not part of this project).
package com.inet.search.command;

/**
 * Names a search of a client, e.g. per HTTP session, so that repeated searches of the same client can be told apart.
 */
public class SearchID
{
    private final String id;

    /**
     * Creates a search ID.
     * @param id the ID
     */
    public SearchID( String id )
    {
        this.id = id;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof SearchID && id.equals( ((SearchID)obj).id );
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
