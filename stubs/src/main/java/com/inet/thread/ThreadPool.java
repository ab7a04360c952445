// Stand-in for the host server's class com.inet.thread.ThreadPool (the real server is not part of this project).
package com.inet.thread;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work on its own threads (one daemon thread per work).
 */
public class ThreadPool
{
    /** The pool for general work. */
    public static final ThreadPool DEFAULT = new ThreadPool( "ThreadPool" );

    private final String           name;

    private final AtomicInteger    count   = new AtomicInteger();

    /**
     * @param name the prefix of the thread names
     */
    public ThreadPool( String name )
    {
        this.name = name;
    }

    /**
     * Starts a runnable on a new thread that first takes over the session's context.
     * @param runnable the work
     * @param session the context for the thread
     * @return the running work
     */
    public Work<Void> startSubThread( Runnable runnable, BaseRunnableSession session )
    {
        Work<Void> work = new Work<>();
        Thread thread = new Thread( () -> {
            try
            {
                session.setThreadLocal();
                runnable.run();
            }
            finally
            {
                work.done = true;
            }
        }, name + "-" + count.incrementAndGet() );
        thread.setDaemon( true );
        thread.start();
        return work;
    }

    /**
     * A started work.
     * @param <V> the result type (the stand-in's works have none)
     */
    public static class Work<V>
    {
        private volatile boolean done;

        /**
         * @return true when the work has ended
         */
        public boolean isDown()
        {
            return done;
        }
    }
}
