package com.inet.maintenance.server.data;

import com.inet.annotations.JsonData;

/**
 * The server/client data object to define a submenu
 * 
 */
@JsonData
public class MaintenanceExtensionDefinition {
    
    private String name;

    private String id;
    
    private String iconClass;

    private String htmlPage;

    private String helpKey;

    /**
     * The default constructor,
     */
    private MaintenanceExtensionDefinition() {
    }

    /**
     * Set the extension definition for the maintenance page
     * 
     * @param id the identifier used in the extension
     * @param name the displayed name
     * @param htmlPage the html page url
     * @param helpKey the key for the help
     */
    public MaintenanceExtensionDefinition( String id, String name, String htmlPage, String helpKey ) {
        super();
        this.id = id;
        this.name = name;
        // The icon CSS class is derived from the id, for example id "cache" gives
        // "icon-navigation-maintenance-cache".
        this.iconClass = "icon-navigation-maintenance-" + id;
        this.htmlPage = htmlPage;
        this.helpKey = helpKey;
    }

    /**
     * @return the displayed name of the submenu
     */
    public String getName() {
        return name;
    }

    /**
     * @return the identifier used for the html-id an icon css class
     */
    public String getId() {
        return id;
    }

    /**
     * @return the absolute path of the html page for the submenu
     */
    public String getHtmlPage() {
        return htmlPage;
    }

    /**
     * @return the key of the help in the js file
     */
    public String getHelpKey() {
        return helpKey;
    }
}
