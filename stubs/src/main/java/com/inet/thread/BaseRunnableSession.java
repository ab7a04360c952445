// Stand-in for the host server's class com.inet.thread.BaseRunnableSession (the real server is not part of this project).
package com.inet.thread;

import java.util.Locale;

import com.inet.http.servlet.ClientLocale;

/**
 * The context of the thread that creates the session (its client locale), to be carried over to another thread.
 */
public class BaseRunnableSession
{
    private final Locale locale;

    /**
     * Takes the context of the current thread.
     */
    public BaseRunnableSession()
    {
        locale = ClientLocale.getThreadLocale();
    }

    /**
     * Sets the kept context on the current thread.
     */
    public void setThreadLocal()
    {
        ClientLocale.setThreadLocale( locale );
    }
}
