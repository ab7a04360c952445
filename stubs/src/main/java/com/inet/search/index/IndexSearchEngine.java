// Stand-in for the host server's class com.inet.search.index.IndexSearchEngine (the real server is not part of this project).
package com.inet.search.index;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import com.inet.logging.LogManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;

/**
 * An in-memory search index over the entries of a store. The store hands in how to list its IDs and how to read the
 * tag values of one entry; the index keeps per tag a sorted map from value to the IDs that hold it. Every engine is
 * registered by its name.
 * @param <ID> the type of the IDs of the entries
 */
public class IndexSearchEngine<ID>
{
    /**
     * Decides which suggested values are offered.
     * @param <ID> the type of the IDs of the entries
     */
    public interface SuggestedValuesFilter<ID>
    {
        /**
         * Returns the maximum number of suggestions.
         * @return the maximum
         */
        int getMaxCount();

        /**
         * Returns whether a value held by the given entries may be suggested.
         * @param ids the entries that hold the value
         * @return true to offer the value
         */
        boolean isAccepted( Set<ID> ids );
    }

    private static final Map<String, IndexSearchEngine<?>> ENGINES     = new ConcurrentHashMap<>();

    /** Order of index tokens: numbers (Long) by value before texts, texts ignoring case. */
    private static final Comparator<Object>                TOKEN_ORDER = ( a, b ) -> {
        if( a instanceof Long && b instanceof Long )
        {
            return ((Long)a).compareTo( (Long)b );
        }
        if( a instanceof Long || b instanceof Long )
        {
            return a instanceof Long ? -1 : 1;
        }
        return String.CASE_INSENSITIVE_ORDER.compare( (String)a, (String)b );
    };

    private final String                                   name;

    private final Map<String, SearchTag>                   tags        = new LinkedHashMap<>();

    private final Supplier<? extends Collection<ID>>       idSupplier;

    private final Function<ID, Map<String, ?>>             valueReader;

    private Index<ID>                                      index       = new Index<>();

    private boolean                                        running;

    private int                                            runIndexed;

    private int                                            runTotal;

    private int                                            runFailed;

    private int                                            lastFailed;

    private Set<ID>                                        changedDuringRun;

    /**
     * Creates an empty engine and registers it under its name (replacing an engine of the same name).
     * Call {@link #reIndex()} or {@link #reIndexAsync()} to fill it.
     * @param name the name of the engine
     * @param tags the tags of the index
     * @param idSupplier lists the IDs of all entries of the store
     * @param valueReader reads the values of one entry: tag name to a value or a collection of values (String,
     *            Number or Boolean); null if the entry does not exist
     */
    public IndexSearchEngine( String name, Collection<? extends SearchTag> tags, Supplier<? extends Collection<ID>> idSupplier,
                              Function<ID, Map<String, ?>> valueReader )
    {
        this.name = name;
        for( SearchTag tag : tags )
        {
            this.tags.put( tag.getName(), tag );
        }
        this.idSupplier = idSupplier;
        this.valueReader = valueReader;
        ENGINES.put( name, this );
    }

    /**
     * Returns the names of all engines.
     * @return a new set of the names
     */
    public static Set<String> getSearchEngineNames()
    {
        return new TreeSet<>( ENGINES.keySet() );
    }

    /**
     * Returns the engine of the given name.
     * @param name the name
     * @return the engine or null if there is none of this name
     */
    public static IndexSearchEngine<?> getSearchEngine( String name )
    {
        return name == null ? null : ENGINES.get( name );
    }

    /**
     * Returns the name of this engine.
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the tag of the given name.
     * @param tagName the name of the tag
     * @return the tag or null if the index has no such tag
     */
    public SearchTag getTag( String tagName )
    {
        return tagName == null ? null : tags.get( tagName.toLowerCase() );
    }

    /**
     * Returns the number of entries in the index.
     * @return the number of entries
     */
    public synchronized int getIndexCount()
    {
        return index.docs.size();
    }

    /**
     * Returns the smallest value of a tag.
     * @param tag the tag
     * @return a Long for a number tag, a String for a text tag, null if no entry has a value
     */
    public synchronized Object getMinToken( SearchTag tag )
    {
        TreeMap<Object, Set<ID>> tokens = index.tokens.get( tag.getName() );
        return tokens == null || tokens.isEmpty() ? null : tokens.firstKey();
    }

    /**
     * Returns the largest value of a tag.
     * @param tag the tag
     * @return a Long for a number tag, a String for a text tag, null if no entry has a value
     */
    public synchronized Object getMaxToken( SearchTag tag )
    {
        TreeMap<Object, Set<ID>> tokens = index.tokens.get( tag.getName() );
        return tokens == null || tokens.isEmpty() ? null : tokens.lastKey();
    }

    /**
     * Iterates over the distinct values of a tag, taken at the time of the call.
     * @param tag the tag
     * @param ascending true for ascending order, false for descending
     * @return the values (Long or String)
     */
    public synchronized Iterator<?> createValuesIterator( SearchTag tag, boolean ascending )
    {
        TreeMap<Object, Set<ID>> tokens = index.tokens.get( tag.getName() );
        if( tokens == null )
        {
            return Collections.emptyIterator();
        }
        return new ArrayList<>( ascending ? tokens.keySet() : tokens.descendingKeySet() ).iterator();
    }

    /**
     * Returns all entries that match the command.
     * @param command the conditions
     * @return the hits in index order
     */
    public SearchResult<ID> simpleSearch( SearchCommand command )
    {
        return search( command, Integer.MAX_VALUE );
    }

    /**
     * Returns the entries that match the command, in index order.
     * @param command the conditions, all of which must match
     * @param max the maximum number of hits
     * @return the hits
     */
    public synchronized SearchResult<ID> search( SearchCommand command, int max )
    {
        List<SearchResultEntry<ID>> hits = new ArrayList<>();
        for( Map.Entry<ID, Map<String, List<Object>>> doc : index.docs.entrySet() )
        {
            if( hits.size() >= max )
            {
                break;
            }
            boolean all = true;
            for( SearchCondition condition : command.getSearchExpression() )
            {
                if( !matches( doc.getValue(), condition ) )
                {
                    all = false;
                    break;
                }
            }
            if( all )
            {
                hits.add( new SearchResultEntry<>( doc.getKey() ) );
            }
        }
        return new SearchResult<>( hits );
    }

    /**
     * Returns completions for the last word of a search text: the tags whose name starts with the word (key
     * "&lt;tag&gt;:") and the text values that contain it (key "value:&lt;value&gt;"); for a word "tag:part" the values of
     * that tag which contain the part (key "value:tag:&lt;value&gt;").
     * @param term the search text
     * @param filter decides which values are offered and how many suggestions there are at most; null for 10 and no
     *            filtering
     * @return the suggestions
     */
    public List<SuggestedValue> getSuggestedValues( String term, SuggestedValuesFilter<ID> filter )
    {
        return getSuggestedValues( term, filter == null ? 10 : filter.getMaxCount(), filter );
    }

    /**
     * Returns completions for the last word of a search text, see {@link #getSuggestedValues(String, SuggestedValuesFilter)}.
     * @param term the search text
     * @param max the maximum number of suggestions
     * @param filter decides which values are offered, may be null
     * @return the suggestions
     */
    public synchronized List<SuggestedValue> getSuggestedValues( String term, int max, SuggestedValuesFilter<ID> filter )
    {
        String text = term == null ? "" : term;
        String word = text.substring( text.lastIndexOf( ' ' ) + 1 ).trim().toLowerCase();
        List<SuggestedValue> result = new ArrayList<>();
        int colon = word.indexOf( ':' );
        SearchTag valueTag = colon > 0 ? getTag( word.substring( 0, colon ) ) : null;
        if( valueTag != null )
        {
            addValueSuggestions( result, valueTag, word.substring( colon + 1 ), valueTag.getName() + ":", max, filter );
            return result;
        }
        for( SearchTag tag : tags.values() )
        {
            if( result.size() < max && tag.getName().startsWith( word ) )
            {
                result.add( new SuggestedValue( tag.getName() + ":", tag.getDisplayName() ) );
            }
        }
        if( !word.isEmpty() )
        {
            for( SearchTag tag : tags.values() )
            {
                if( tag.isText() )
                {
                    addValueSuggestions( result, tag, word, "", max, filter );
                }
            }
        }
        return result;
    }

    /**
     * Adds the values of a tag that contain a part.
     * @param result the list to add to
     * @param tag the tag
     * @param part the lower-case part
     * @param keyPrefix put after "value:" in the key
     * @param max the maximum size of the list
     * @param filter the filter or null
     */
    private void addValueSuggestions( List<SuggestedValue> result, SearchTag tag, String part, String keyPrefix, int max,
                                      SuggestedValuesFilter<ID> filter )
    {
        TreeMap<Object, Set<ID>> tokens = index.tokens.get( tag.getName() );
        if( tokens == null )
        {
            return;
        }
        for( Map.Entry<Object, Set<ID>> token : tokens.entrySet() )
        {
            if( result.size() >= max )
            {
                return;
            }
            String value = String.valueOf( token.getKey() );
            String key = "value:" + keyPrefix + ( value.indexOf( ' ' ) >= 0 ? '"' + value + '"' : value );
            if( value.toLowerCase().contains( part ) && ( filter == null || filter.isAccepted( new HashSet<>( token.getValue() ) ) )
                && result.stream().noneMatch( s -> s.getKey().equalsIgnoreCase( key ) ) )
            {
                result.add( new SuggestedValue( key, value ) );
            }
        }
    }

    /**
     * Writes the whole index as text: the state, every entry with its values, and per tag the number of values.
     * @param out the target
     */
    public synchronized void dumpTo( PrintStream out )
    {
        out.println( "Index search engine: " + name );
        out.println( "Entries: " + index.docs.size() );
        out.println( "Indexer: " + getIndexerStatus( index.docs.size() ) );
        out.println();
        for( SearchTag tag : tags.values() )
        {
            TreeMap<Object, Set<ID>> tokens = index.tokens.get( tag.getName() );
            out.println( "Tag " + tag.getName() + ( tag.isText() ? " (text)" : "" ) + ": " + ( tokens == null ? 0 : tokens.size() )
                + " distinct values" );
        }
        for( Map.Entry<ID, Map<String, List<Object>>> doc : index.docs.entrySet() )
        {
            out.println();
            out.println( "[" + doc.getKey() + "]" );
            for( Map.Entry<String, List<Object>> values : doc.getValue().entrySet() )
            {
                out.println( "  " + values.getKey() + " = " + ( values.getValue().size() == 1 ? values.getValue().get( 0 ) : values.getValue() ) );
            }
        }
    }

    /**
     * Returns the state of the indexer.
     * @param totalCount the number of entries the store holds, -1 if unknown; reported as the number to index when no
     *            re-index runs
     * @return the state
     */
    public synchronized IndexerStatus getIndexerStatus( int totalCount )
    {
        if( running )
        {
            return new IndexerStatus( true, runIndexed, runTotal, runFailed );
        }
        return new IndexerStatus( false, index.docs.size(), totalCount, lastFailed );
    }

    /**
     * Starts a re-index of all entries of the store on a new thread, unless one is running. Searches use the old index
     * until the new one is complete.
     */
    public void reIndexAsync()
    {
        synchronized( this )
        {
            if( running )
            {
                return;
            }
            startRun();
        }
        Thread thread = new Thread( this::runIndexer, "IndexSearchEngine " + name );
        thread.setDaemon( true );
        thread.start();
    }

    /**
     * Re-indexes all entries of the store and returns when done. Waits for a running re-index first.
     */
    public void reIndex()
    {
        synchronized( this )
        {
            while( running )
            {
                try
                {
                    wait();
                }
                catch( InterruptedException e )
                {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            startRun();
        }
        runIndexer();
    }

    /**
     * Reads one entry again from the store and updates it in the index; removes it if the store no longer has it.
     * @param id the ID of the entry
     */
    public void update( ID id )
    {
        Map<String, ?> values = valueReader.apply( id );
        synchronized( this )
        {
            if( values == null )
            {
                index.remove( id );
            }
            else
            {
                index.put( id, normalize( values ) );
            }
            if( running )
            {
                changedDuringRun.add( id );
            }
        }
    }

    /**
     * Marks the start of a run; the caller holds the lock.
     */
    private void startRun()
    {
        running = true;
        runIndexed = 0;
        runTotal = -1;
        runFailed = 0;
        changedDuringRun = new HashSet<>();
    }

    /**
     * Builds a new index from the store and puts it in place of the old one.
     */
    private void runIndexer()
    {
        Index<ID> fresh = new Index<>();
        try
        {
            List<ID> ids = new ArrayList<>( idSupplier.get() );
            synchronized( this )
            {
                runTotal = ids.size();
            }
            for( ID id : ids )
            {
                boolean failed = !indexInto( fresh, id );
                synchronized( this )
                {
                    runIndexed++;
                    runFailed += failed ? 1 : 0;
                }
            }
            while( true )
            {
                Set<ID> changed;
                synchronized( this )
                {
                    if( changedDuringRun.isEmpty() )
                    {
                        index = fresh;
                        return;
                    }
                    changed = changedDuringRun;
                    changedDuringRun = new HashSet<>();
                }
                for( ID id : changed )
                {
                    indexInto( fresh, id );
                }
            }
        }
        catch( RuntimeException e )
        {
            LogManager.getLogger( "IndexSearchEngine" ).error( "Re-index of " + name + " failed", e );
        }
        finally
        {
            synchronized( this )
            {
                lastFailed = runFailed;
                running = false;
                changedDuringRun = null;
                notifyAll();
            }
        }
    }

    /**
     * Reads one entry from the store into an index.
     * @param target the index
     * @param id the ID
     * @return false if reading the entry failed
     */
    private boolean indexInto( Index<ID> target, ID id )
    {
        try
        {
            Map<String, ?> values = valueReader.apply( id );
            if( values == null )
            {
                target.remove( id );
            }
            else
            {
                target.put( id, normalize( values ) );
            }
            return true;
        }
        catch( RuntimeException e )
        {
            LogManager.getLogger( "IndexSearchEngine" ).error( "Entry " + id + " of " + name + " could not be indexed", e );
            return false;
        }
    }

    /**
     * Turns the values read from the store into index tokens in the order of the tags: numbers become Long, everything
     * else String; values of unknown tags are dropped.
     * @param values the values per tag
     * @return the tokens per tag
     */
    private Map<String, List<Object>> normalize( Map<String, ?> values )
    {
        Map<String, List<Object>> result = new LinkedHashMap<>();
        for( String tag : tags.keySet() )
        {
            Object value = values.get( tag );
            if( value == null )
            {
                continue;
            }
            Collection<?> raw = value instanceof Collection ? (Collection<?>)value : Collections.singletonList( value );
            List<Object> tokens = new ArrayList<>();
            for( Object item : raw )
            {
                if( item instanceof Number )
                {
                    tokens.add( Long.valueOf( ((Number)item).longValue() ) );
                }
                else if( item != null && !item.toString().isEmpty() )
                {
                    tokens.add( item.toString() );
                }
            }
            if( !tokens.isEmpty() )
            {
                result.put( tag, tokens );
            }
        }
        return result;
    }

    /**
     * Checks one condition against the tokens of an entry.
     * @param doc the tokens per tag
     * @param condition the condition
     * @return true if it matches
     */
    private boolean matches( Map<String, List<Object>> doc, SearchCondition condition )
    {
        List<Object> candidates = new ArrayList<>();
        if( condition.getTag() == null )
        {
            for( SearchTag tag : tags.values() )
            {
                if( tag.isText() && doc.containsKey( tag.getName() ) )
                {
                    candidates.addAll( doc.get( tag.getName() ) );
                }
            }
        }
        else if( doc.containsKey( condition.getTag() ) )
        {
            candidates.addAll( doc.get( condition.getTag() ) );
        }
        Object value = condition.getValue();
        switch( condition.getOperator() )
        {
            case Equals:
                return candidates.stream().anyMatch( c -> sameToken( c, value ) );
            case Unequals:
                return candidates.stream().noneMatch( c -> sameToken( c, value ) );
            case Contains:
                String part = String.valueOf( value ).toLowerCase();
                return candidates.stream().anyMatch( c -> c.toString().toLowerCase().contains( part ) );
            case BETWEEN:
                Object[] range = (Object[])value;
                Long from = toLong( range[0] );
                Long to = toLong( range[1] );
                return candidates.stream().anyMatch( c -> c instanceof Long && ( from == null || (Long)c >= from )
                    && ( to == null || (Long)c <= to ) );
            default:
                return false;
        }
    }

    /**
     * Compares a token with the value of a condition: numbers by value (a numeric text counts as a number), texts
     * ignoring case.
     * @param token the token
     * @param value the value
     * @return true if equal
     */
    private static boolean sameToken( Object token, Object value )
    {
        if( token instanceof Long )
        {
            Long number = toLong( value );
            return number != null && number.longValue() == (Long)token;
        }
        return value != null && token.toString().equalsIgnoreCase( value.toString() );
    }

    /**
     * Converts a number or a numeric text to a Long.
     * @param value the value
     * @return the number or null
     */
    private static Long toLong( Object value )
    {
        if( value instanceof Number )
        {
            return ((Number)value).longValue();
        }
        try
        {
            return value == null ? null : Long.valueOf( value.toString().trim() );
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }

    /**
     * The data of an index: the tokens per entry in index order, and per tag the sorted tokens with their entries.
     * @param <ID> the type of the IDs
     */
    private static final class Index<ID>
    {
        private final LinkedHashMap<ID, Map<String, List<Object>>> docs   = new LinkedHashMap<>();

        private final Map<String, TreeMap<Object, Set<ID>>>        tokens = new HashMap<>();

        /**
         * Adds or replaces an entry; a replaced entry keeps its position.
         * @param id the ID
         * @param values the tokens per tag
         */
        private void put( ID id, Map<String, List<Object>> values )
        {
            removeTokens( id );
            docs.put( id, values );
            for( Map.Entry<String, List<Object>> entry : values.entrySet() )
            {
                TreeMap<Object, Set<ID>> tagTokens = tokens.computeIfAbsent( entry.getKey(), k -> new TreeMap<>( TOKEN_ORDER ) );
                for( Object token : entry.getValue() )
                {
                    tagTokens.computeIfAbsent( token, k -> new LinkedHashSet<>() ).add( id );
                }
            }
        }

        /**
         * Removes an entry.
         * @param id the ID
         */
        private void remove( ID id )
        {
            removeTokens( id );
            docs.remove( id );
        }

        /**
         * Removes the tokens of an entry from the per-tag maps.
         * @param id the ID
         */
        private void removeTokens( ID id )
        {
            Map<String, List<Object>> old = docs.get( id );
            if( old == null )
            {
                return;
            }
            for( Map.Entry<String, List<Object>> entry : old.entrySet() )
            {
                TreeMap<Object, Set<ID>> tagTokens = tokens.get( entry.getKey() );
                for( Object token : entry.getValue() )
                {
                    Set<ID> ids = tagTokens.get( token );
                    if( ids != null )
                    {
                        ids.remove( id );
                        if( ids.isEmpty() )
                        {
                            tagTokens.remove( token );
                        }
                    }
                }
            }
        }
    }
}
