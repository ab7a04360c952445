// Stand-in for the host server's class com.inet.logging.Logger (the real server is not part of this project).
package com.inet.logging;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * A named logger that writes to stderr. The level comes from the system property "standin.loglevel"
 * (DEBUG, INFO, WARN or ERROR; default INFO), read when the logger is created.
 */
public class Logger
{
    private static final int               DEBUG  = 0;

    private static final int               INFO   = 1;

    private static final int               WARN   = 2;

    private static final int               ERROR  = 3;

    private static final String[]          LEVELS = { "DEBUG", "INFO", "WARN", "ERROR" };

    private static final DateTimeFormatter TIME   = DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm:ss.SSS" );

    private final String                   name;

    private final int                      level;

    /**
     * @param name the name shown in each line
     */
    Logger( String name )
    {
        this.name = name;
        String configured = System.getProperty( "standin.loglevel", "INFO" ).trim().toUpperCase();
        int found = INFO;
        for( int i = 0; i < LEVELS.length; i++ )
        {
            if( LEVELS[i].equals( configured ) )
            {
                found = i;
            }
        }
        this.level = found;
    }

    /**
     * @return true if debug output is written
     */
    public boolean isDebug()
    {
        return level <= DEBUG;
    }

    /**
     * @param msg a message
     */
    public void debug( String msg )
    {
        log( DEBUG, msg, null );
    }

    /**
     * @param th an error
     */
    public void debug( Throwable th )
    {
        log( DEBUG, null, th );
    }

    /**
     * @param msg a message
     */
    public void info( String msg )
    {
        log( INFO, msg, null );
    }

    /**
     * @param msg a message
     */
    public void warn( String msg )
    {
        log( WARN, msg, null );
    }

    /**
     * @param th an error
     */
    public void warn( Throwable th )
    {
        log( WARN, null, th );
    }

    /**
     * @param msg a message
     */
    public void error( String msg )
    {
        log( ERROR, msg, null );
    }

    /**
     * @param th an error
     */
    public void error( Throwable th )
    {
        log( ERROR, null, th );
    }

    /**
     * @param msg a message
     * @param th an error
     */
    public void error( String msg, Throwable th )
    {
        log( ERROR, msg, th );
    }

    private void log( int msgLevel, String msg, Throwable th )
    {
        if( msgLevel < level )
        {
            return;
        }
        PrintStream err = System.err;
        synchronized( err )
        {
            err.println( LocalDateTime.now().format( TIME ) + " " + LEVELS[msgLevel] + " [" + name + "] "
                + (msg != null ? msg : String.valueOf( th )) );
            if( th != null )
            {
                th.printStackTrace( err );
            }
        }
    }
}
