// Stand-in for the host server's class com.inet.search.command.TextSearchCommandBuilder (the real server is not part of this project).
package com.inet.search.command;

import java.util.ArrayList;
import java.util.List;

import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

/**
 * Turns the search text of a user into a {@link SearchCommand}. The text is split at white space (double quotes keep
 * spaces); a word "tag:value" with a tag of the engine becomes a condition on that tag (Contains for text tags, else
 * Equals; "tag:!value" becomes Unequals), any other word is free text that one of the text tags has to contain.
 */
public class TextSearchCommandBuilder
{
    private final IndexSearchEngine<?> engine;

    private final String               text;

    /**
     * Creates a builder.
     * @param engine the engine whose tags are known
     * @param text the search text, may be null or empty
     */
    public TextSearchCommandBuilder( IndexSearchEngine<?> engine, String text )
    {
        this.engine = engine;
        this.text = text;
    }

    /**
     * Builds the command.
     * @return a new command with one condition per word
     */
    public SearchCommand build()
    {
        SearchCommand command = new SearchCommand();
        for( String word : splitWords( text ) )
        {
            int colon = word.indexOf( ':' );
            SearchTag tag = colon > 0 ? engine.getTag( word.substring( 0, colon ) ) : null;
            if( tag == null )
            {
                command.getSearchExpression().add( new SearchCondition( null, SearchCondition.SearchTermOperator.Contains, word ) );
                continue;
            }
            String value = word.substring( colon + 1 );
            SearchCondition.SearchTermOperator operator =
                            tag.isText() ? SearchCondition.SearchTermOperator.Contains : SearchCondition.SearchTermOperator.Equals;
            if( value.startsWith( "!" ) )
            {
                operator = SearchCondition.SearchTermOperator.Unequals;
                value = value.substring( 1 );
            }
            command.getSearchExpression().add( new SearchCondition( tag.getName(), operator, value ) );
        }
        return command;
    }

    /**
     * Splits a text at white space; text in double quotes stays one word.
     * @param text the text, may be null
     * @return the non-empty words
     */
    private static List<String> splitWords( String text )
    {
        List<String> words = new ArrayList<>();
        if( text == null )
        {
            return words;
        }
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        for( char c : text.toCharArray() )
        {
            if( c == '"' )
            {
                quoted = !quoted;
            }
            else if( Character.isWhitespace( c ) && !quoted )
            {
                if( word.length() > 0 )
                {
                    words.add( word.toString() );
                    word.setLength( 0 );
                }
            }
            else
            {
                word.append( c );
            }
        }
        if( word.length() > 0 )
        {
            words.add( word.toString() );
        }
        return words;
    }
}
