// Stand-in for the host server's class com.inet.config.internal.NodeRestarter (the real server is not part of this project).
package com.inet.config.internal;

/**
 * Restarts the program. By default the JVM ends with {@link #RESTART_EXIT_CODE} about 300 ms later on a separate
 * thread (so that the HTTP reply is still sent); the start script runs the program again on that code.
 */
public class NodeRestarter
{
    /** The exit code that asks the start script for a restart. */
    public static final int  RESTART_EXIT_CODE = 75;

    private static Runnable restartAction     = NodeRestarter::exitForRestart;

    /**
     * Replaces what a restart does, e.g. for tests.
     * @param action the new action
     */
    public static synchronized void setRestartAction( Runnable action )
    {
        restartAction = action;
    }

    /**
     * Restarts the program (the stand-in has one node).
     */
    public static void restartAllServerNodes()
    {
        Runnable action;
        synchronized( NodeRestarter.class )
        {
            action = restartAction;
        }
        action.run();
    }

    private static void exitForRestart()
    {
        Thread thread = new Thread( () -> {
            try
            {
                Thread.sleep( 300 );
            }
            catch( InterruptedException e )
            {
                Thread.currentThread().interrupt();
            }
            System.exit( RESTART_EXIT_CODE );
        }, "NodeRestarter" );
        thread.start();
    }
}
