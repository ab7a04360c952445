// Stand-in for the host server's class com.inet.search.index.IndexerStatus (the real server is not part of this project).
package com.inet.search.index;

/**
 * State of the indexer of an {@link IndexSearchEngine}: whether a re-index runs and how far it got.
 */
public class IndexerStatus
{
    private boolean running;

    private int     indexed;

    private int     toBeIndexed;

    private int     failed;

    /**
     * Creates a state.
     * @param running true while a re-index runs
     * @param indexed the number of entries indexed (so far)
     * @param toBeIndexed the number of entries to index, -1 if unknown
     * @param failed the number of entries that could not be indexed
     */
    public IndexerStatus( boolean running, int indexed, int toBeIndexed, int failed )
    {
        this.running = running;
        this.indexed = indexed;
        this.toBeIndexed = toBeIndexed;
        this.failed = failed;
    }

    /**
     * Returns whether a re-index runs.
     * @return true while running
     */
    public boolean isRunning()
    {
        return running;
    }

    /**
     * Returns the number of entries indexed (so far).
     * @return the number indexed
     */
    public int getIndexed()
    {
        return indexed;
    }

    /**
     * Returns the number of entries to index.
     * @return the number, -1 if unknown
     */
    public int getToBeIndexed()
    {
        return toBeIndexed;
    }

    /**
     * Returns the numbers as a short text, e.g. "12/12" or "5/12 (1 failed)".
     * @return the statistics
     */
    public String getStatistics()
    {
        return indexed + "/" + toBeIndexed + ( failed > 0 ? " (" + failed + " failed)" : "" );
    }

    @Override
    public String toString()
    {
        return ( running ? "running " : "idle " ) + getStatistics();
    }
}
