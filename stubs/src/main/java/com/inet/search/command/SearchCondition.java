// Stand-in for the host server's class com.inet.search.command.SearchCondition (the real server is not part of this project).
package com.inet.search.command;

import java.util.Arrays;

/**
 * One condition of a search: a tag, an operator and a value. The conditions of a command are AND-combined.
 */
public class SearchCondition
{
    /**
     * How the value of a condition is compared with the values of an entry.
     */
    public enum SearchTermOperator
    {
        /** The entry has a value equal to the condition's value (strings ignore case, numbers by value). */
        Equals,
        /** The entry has no value equal to the condition's value. */
        Unequals,
        /** The entry has a number between the two numbers of an {@code Object[]{from, to}}, both inclusive. */
        BETWEEN,
        /** The entry has a text value that contains the condition's value, ignoring case. */
        Contains
    }

    private final String             tag;

    private final SearchTermOperator operator;

    private final Object             value;

    /**
     * Creates a condition.
     * @param tag the name of the tag; null means every text tag of the index (free text)
     * @param operator the comparison
     * @param value a String, a Number, or for BETWEEN an {@code Object[]{from, to}} of numbers
     */
    public SearchCondition( String tag, SearchTermOperator operator, Object value )
    {
        this.tag = tag;
        this.operator = operator;
        this.value = value;
    }

    /**
     * Returns the name of the tag.
     * @return the tag, or null for free text
     */
    public String getTag()
    {
        return tag;
    }

    /**
     * Returns the comparison.
     * @return the operator
     */
    public SearchTermOperator getOperator()
    {
        return operator;
    }

    /**
     * Returns the value to compare with.
     * @return the value
     */
    public Object getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        Object shown = value instanceof Object[] ? Arrays.toString( (Object[])value ) : value;
        return ( tag == null ? "*" : tag ) + " " + operator + " " + shown;
    }
}
