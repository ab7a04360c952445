// Stand-in for the host server's class com.inet.http.servlet.SessionStore (the real server is not part of this project).
package com.inet.http.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Gives access to the request, and its session, that the current thread serves.
 * The stand-in's dispatcher sets the request with {@link #setRequest(HttpServletRequest)}.
 */
public class SessionStore
{
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    /**
     * Sets the request of the current thread.
     * @param request the request; null when the request is done
     */
    public static void setRequest( HttpServletRequest request )
    {
        if( request == null )
        {
            REQUEST.remove();
        }
        else
        {
            REQUEST.set( request );
        }
    }

    /**
     * @param create true to create a session when there is none
     * @return the session of the current request, or null without request (or without session and create false)
     */
    public static HttpSession getHttpSession( boolean create )
    {
        HttpServletRequest request = REQUEST.get();
        return request == null ? null : request.getSession( create );
    }

    /**
     * @return the root URL of the server as the client called it, ending with "/", or null without request
     */
    public static String getRootURL()
    {
        HttpServletRequest request = REQUEST.get();
        if( request == null )
        {
            return null;
        }
        StringBuilder url = new StringBuilder();
        url.append( request.getScheme() ).append( "://" ).append( request.getServerName() );
        int port = request.getServerPort();
        boolean defaultPort = ("http".equals( request.getScheme() ) && port == 80) || ("https".equals( request.getScheme() ) && port == 443);
        if( !defaultPort && port > 0 )
        {
            url.append( ':' ).append( port );
        }
        url.append( request.getContextPath() ).append( '/' );
        return url.toString();
    }
}
