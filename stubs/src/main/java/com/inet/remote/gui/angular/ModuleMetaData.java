// Stand-in for the host server's class com.inet.remote.gui.angular.ModuleMetaData (the real server is not part of this project).
package com.inet.remote.gui.angular;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * What AngularContentService.serveTemplate needs to render a module page: the module path, the template html, the
 * page name and the scripts to load.
 */
public class ModuleMetaData
{
    private final String       path;

    private final URL          templateHtml;

    private String             name;

    private boolean            pwaEnabled;

    private final List<String> jsPaths = new ArrayList<>();

    /**
     * Create the data of a module page.
     *
     * @param path the path of the module, e.g. "/maintenance"
     * @param templateHtml the html template, or null if missing
     */
    public ModuleMetaData( String path, URL templateHtml )
    {
        this.path = path;
        this.templateHtml = templateHtml;
    }

    /**
     * @return the module path
     */
    public String getPath()
    {
        return path;
    }

    /**
     * @return the html template, or null
     */
    public URL getTemplateHtml()
    {
        return templateHtml;
    }

    /**
     * @param name the page name
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * @return the page name, or null
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param enabled whether the page may be installed as progressive web app (kept, not used by the stand-in)
     */
    public void setPWAEnabled( boolean enabled )
    {
        this.pwaEnabled = enabled;
    }

    /**
     * Adds a script that the page loads.
     *
     * @param jsPath the path of the script relative to the server root, e.g. "maintenance.js"
     */
    public void addJsPath( String jsPath )
    {
        jsPaths.add( jsPath );
    }

    /**
     * @return the scripts in the order they were added
     */
    public List<String> getJsPaths()
    {
        return jsPaths;
    }
}
