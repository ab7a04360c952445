// Stand-in for the host server's class com.inet.plugin.veto.VetoPower (the real server is not part of this project).
package com.inet.plugin.veto;

import javax.annotation.Nullable;

/**
 * Lets a plugin block the modules that can be blocked by a veto (the stand-in host asks each registered veto per
 * request).
 */
public interface VetoPower
{
    /**
     * @return null when there is no veto, else the reason why the modules are blocked
     */
    @Nullable
    String getVetoMessage();
}
