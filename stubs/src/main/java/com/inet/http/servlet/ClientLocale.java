// Stand-in for the host server's class com.inet.http.servlet.ClientLocale (the real server is not part of this project).
package com.inet.http.servlet;

import java.util.Locale;

/**
 * The locale of the client whose request the current thread serves.
 */
public class ClientLocale
{
    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    /**
     * @return the locale of the current thread, {@link Locale#ENGLISH} when none is set
     */
    public static Locale getThreadLocale()
    {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.ENGLISH;
    }

    /**
     * Sets the locale of the current thread (the stand-in's dispatcher and thread sessions call it).
     * @param locale the locale; null resets to the default
     */
    public static void setThreadLocale( Locale locale )
    {
        if( locale == null )
        {
            LOCALE.remove();
        }
        else
        {
            LOCALE.set( locale );
        }
    }
}
