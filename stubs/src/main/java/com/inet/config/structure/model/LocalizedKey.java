// Stand-in for the host server's class com.inet.config.structure.model.LocalizedKey (the real server is not part of this project).
package com.inet.config.structure.model;

import java.util.Objects;

/**
 * A key with a text to show. Two keys are equal when their key strings are equal; they sort by display name.
 */
public class LocalizedKey implements Comparable<LocalizedKey>
{
    private String key;

    private String displayName;

    /**
     * @param key the key
     * @param displayName the text to show
     */
    public LocalizedKey( String key, String displayName )
    {
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the text to show
     */
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public int compareTo( LocalizedKey other )
    {
        int result = String.valueOf( displayName ).compareToIgnoreCase( String.valueOf( other.displayName ) );
        return result != 0 ? result : String.valueOf( key ).compareTo( String.valueOf( other.key ) );
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof LocalizedKey && Objects.equals( key, ((LocalizedKey)obj).key );
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode( key );
    }

    @Override
    public String toString()
    {
        return key + "=" + displayName;
    }
}
