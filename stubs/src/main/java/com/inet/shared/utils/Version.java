// Stand-in for the host server's class com.inet.shared.utils.Version (the real server is not part of this project).
package com.inet.shared.utils;

/**
 * A dotted version number such as "26.10.216". Missing parts count as 0, so "8.3" equals "8.3.0".
 */
public class Version implements Comparable<Version>
{
    private final String text;

    private final int[]  parts;

    /**
     * @param version the version, e.g. "26.10" or "26.10.216"; an empty text is 0.0
     * @throws IllegalArgumentException (a NumberFormatException) if a part is no number
     */
    public Version( String version )
    {
        this.text = version.trim();
        // An empty text has no parts, so it counts as 0.0.
        String[] split = text.isEmpty() ? new String[0] : text.split( "\\." );
        parts = new int[split.length];
        for( int i = 0; i < split.length; i++ )
        {
            parts[i] = Integer.parseInt( split[i] );
            if( parts[i] < 0 )
            {
                throw new NumberFormatException( "Negative version part in " + version );
            }
        }
    }

    /**
     * @return the first part
     */
    public int getMajor()
    {
        return part( 0 );
    }

    /**
     * @return the second part
     */
    public int getMinor()
    {
        return part( 1 );
    }

    /**
     * @param other a version
     * @return true if this version is higher than other
     */
    public boolean isHigherThan( Version other )
    {
        return compareTo( other ) > 0;
    }

    /**
     * @param other a version
     * @return true if this version is higher than or equal to other
     */
    public boolean isHigherOrEquals( Version other )
    {
        return compareTo( other ) >= 0;
    }

    @Override
    public int compareTo( Version other )
    {
        int length = Math.max( parts.length, other.parts.length );
        for( int i = 0; i < length; i++ )
        {
            int diff = Integer.compare( part( i ), other.part( i ) );
            if( diff != 0 )
            {
                return diff;
            }
        }
        return 0;
    }

    private int part( int index )
    {
        return index < parts.length ? parts[index] : 0;
    }

    /**
     * @return the version as given, e.g. "26.10.216"
     */
    @Override
    public String toString()
    {
        return text;
    }
}
