// Stand-in for the host server's class com.inet.search.SearchTag (the real server is not part of this project).
package com.inet.search;

/**
 * A tag of a search index: a named kind of value that the index stores per entry, e.g. "lastaccess".
 */
public class SearchTag
{
    private final String  name;

    private final String  displayName;

    private final boolean text;

    /**
     * Creates a tag.
     * @param name the key of the tag, used in conditions and in the "tag:value" search syntax
     * @param displayName the name shown to a user
     * @param text true if free text of a search matches the values of this tag (substring, ignoring case)
     */
    public SearchTag( String name, String displayName, boolean text )
    {
        this.name = name;
        this.displayName = displayName;
        this.text = text;
    }

    /**
     * Returns the key of the tag.
     * @return the key
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the name shown to a user.
     * @return the display name
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Returns whether free text matches the values of this tag.
     * @return true for a text tag
     */
    public boolean isText()
    {
        return text;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
