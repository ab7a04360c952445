// Stand-in for the host server's class com.inet.http.ClientMessageException (the real server is not part of this project).
package com.inet.http;

/**
 * An error whose message is shown to the user as it is.
 */
public class ClientMessageException extends RuntimeException
{
    /**
     * @param msg the message for the user
     */
    public ClientMessageException( String msg )
    {
        super( msg );
    }

    /**
     * @param msg the message for the user
     * @param flag a host flag whose meaning the plugin's callers do not show; the stand-in does not use it
     */
    public ClientMessageException( String msg, boolean flag )
    {
        super( msg );
    }
}
