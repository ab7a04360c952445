// Stand-in for the host server's class com.inet.id.GUID (the real server is not part of this project).
package com.inet.id;

import java.util.UUID;

/**
 * A globally unique id.
 */
public final class GUID
{
    private final UUID id;

    private GUID( UUID id )
    {
        this.id = id;
    }

    /**
     * @return a new random id
     */
    public static GUID generateNew()
    {
        return new GUID( UUID.randomUUID() );
    }

    /**
     * Parses the text form of {@link #toString()}.
     * @param text the text
     * @return the id
     * @throws IllegalArgumentException if the text is no id
     */
    public static GUID valueOf( String text )
    {
        return new GUID( UUID.fromString( text.trim() ) );
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof GUID && id.equals( ((GUID)obj).id );
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id.toString();
    }
}
