// Stand-in for the host server's class com.inet.lib.util.StringFunctions (the real server is not part of this project).
package com.inet.lib.util;

/**
 * String helpers.
 */
public class StringFunctions
{
    /**
     * @param th an error
     * @return its message, or its class name when it has no message
     */
    public static String getUserFriendlyErrorMessage( Throwable th )
    {
        String msg = th.getMessage();
        return msg != null && !msg.isEmpty() ? msg : th.getClass().getName();
    }

    /**
     * @param str a string or null
     * @return true if null or of length 0
     */
    public static boolean isEmpty( String str )
    {
        return str == null || str.isEmpty();
    }

    /**
     * Encodes the characters that have a meaning in HTML ({@code & < > " '}).
     * @param str the text; null gives ""
     * @param flag a host option; only false (the plugin's only value) is supported
     * @return the encoded text
     */
    public static String encodeHTML( String str, boolean flag )
    {
        if( flag )
        {
            throw new UnsupportedOperationException( "encodeHTML with true is not part of the stand-in" );
        }
        if( str == null )
        {
            return "";
        }
        StringBuilder out = new StringBuilder( str.length() + 16 );
        for( int i = 0; i < str.length(); i++ )
        {
            char c = str.charAt( i );
            switch( c )
            {
                case '&':
                    out.append( "&amp;" );
                    break;
                case '<':
                    out.append( "&lt;" );
                    break;
                case '>':
                    out.append( "&gt;" );
                    break;
                case '"':
                    out.append( "&quot;" );
                    break;
                case '\'':
                    out.append( "&#39;" );
                    break;
                default:
                    out.append( c );
            }
        }
        return out.toString();
    }
}
