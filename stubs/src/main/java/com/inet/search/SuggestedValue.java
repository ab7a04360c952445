// Stand-in for the host server's class com.inet.search.SuggestedValue (the real server is not part of this project).
package com.inet.search;

/**
 * A completion offered for a search term: either a tag (key "&lt;tag&gt;:") or a value (key "value:&lt;value&gt;").
 */
public class SuggestedValue
{
    private final String key;

    private final String displayName;

    /**
     * Creates a suggestion.
     * @param key the key of the suggestion
     * @param displayName the text shown to a user
     */
    public SuggestedValue( String key, String displayName )
    {
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * Returns the key of the suggestion.
     * @return the key, e.g. "department:" or "value:Sales"
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Returns the text shown to a user.
     * @return the display name
     */
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public String toString()
    {
        return key;
    }
}
