// Stand-in for the host server's class com.inet.logging.LogManager (the real server is not part of this project).
package com.inet.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the loggers by name.
 */
public class LogManager
{
    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    /**
     * @param name the name of the logger
     * @return the logger of that name (one per name)
     */
    public static Logger getLogger( String name )
    {
        return LOGGERS.computeIfAbsent( name, Logger::new );
    }
}
