package com.inet.maintenance.api.restore;

import com.inet.annotations.InternalApi;

/**
 * Capability a server plugin implements to make a particular backup package restorable. It adds the restore
 * application itself to Simpleboot: the plugin contributes a Simpleboot task whose web content hosts an embedded
 * Vaadin UI in the Simpleboot window.
 *
 * <p>The Simpleboot task is owned by the producing plugin rather than by the maintenance plugin, because it must
 * only exist while the producing plugin is present: in the target Tomcat the plugin carries this extension and its
 * web application, while in the source Tomcat neither is present, so the restore task page is not offered.</p>
 *
 */
@InternalApi
public interface RestoreSetupExtension
{

    /**
     * Handle invoked just before the maintenance restore triggers the Tomcat restart that #startOrGetState replies
     * with RESTART_REQUIRED for, so it can prepare for this Tomcat process to die (e.g. close the plugin database).
     */
    @FunctionalInterface
    @InternalApi
    interface RestartHandoff
    {

        /**
         * Any exception thrown here is passed to the caller that triggers the restart; how it is
         * handled is decided there.
         */
        void prepare() throws Exception;
    }


    /**
     * Called by the maintenance steps to drive configuration and data setup of the unpacked payload. The first call
     * must start the configuration step (or read back its current state); an {@code IDLE} reply starts it. Calls
     * after the configuration finished ({@code COMPLETED} or {@code RESTART_REQUIRED}) start the deferred data setup
     * if it is pending. The plugin must start the work asynchronously and return promptly; the maintenance restore
     * polls the returned state until the work leaves {@code RUNNING}.
     *
     * @param restartHandoff is called by the plugin just before it triggers the Tomcat restart that the returned
     *                       RESTART_REQUIRED state asks for, so the plugin can close anything that must not hold the
     *                       soon-to-be-replaced classloader
     * @return the current state, never null
     */
    RestoreSetupState startOrGetState( RestartHandoff restartHandoff );
}
