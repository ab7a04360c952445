// Stand-in for the host server's class com.inet.process.ProcessStarter (the real server is not part of this project).
package com.inet.process;

/**
 * Tells whether the program runs under a starter process that starts it again after a restart.
 */
public class ProcessStarter
{
    /**
     * @return true if the system property "standin.loop" is "true" (set by the README's start script, which runs
     *         the program in a restart loop)
     */
    public static boolean isProcessStarterRunning()
    {
        return Boolean.getBoolean( "standin.loop" );
    }
}
