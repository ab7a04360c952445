// Stand-in for the host server's class com.inet.plugin.ApplicationDescription (the real server is not part of this project).
package com.inet.plugin;

import com.inet.shared.utils.Version;

/**
 * Name and version of the application. The stand-in is "Application Server" 26.10.0; it is also registered in
 * every {@link ServerPluginManager}.
 */
public class ApplicationDescription
{
    private static final ApplicationDescription INSTANCE = new ApplicationDescription( "Application Server", new Version( "26.10.0" ) );

    private final String                        name;

    private final Version                       version;

    private ApplicationDescription( String name, Version version )
    {
        this.name = name;
        this.version = version;
    }

    /**
     * @return the description of the running application
     */
    public static ApplicationDescription get()
    {
        return INSTANCE;
    }

    /**
     * @return the name of the application
     */
    public String getApplicationName()
    {
        return name;
    }

    /**
     * @return the version of the application
     */
    public Version getVersion()
    {
        return version;
    }
}
