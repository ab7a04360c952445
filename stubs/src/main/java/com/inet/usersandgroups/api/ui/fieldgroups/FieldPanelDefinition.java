// Stand-in for the host server's class com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition (the real server is not part of this project).
package com.inet.usersandgroups.api.ui.fieldgroups;

/**
 * A panel of the user interface that shows the fields whose group key is the panel key; registered in the
 * {@code DynamicExtensionManager}.
 */
public class FieldPanelDefinition
{
    private final String panelKey;

    private final String displayName;

    private final int    priority;

    /**
     * Creates a panel definition.
     * @param panelKey the key the fields refer to
     * @param displayName the title shown to a user
     * @param priority the position, lower first
     */
    public FieldPanelDefinition( String panelKey, String displayName, int priority )
    {
        this.panelKey = panelKey;
        this.displayName = displayName;
        this.priority = priority;
    }

    /**
     * Returns the key the fields refer to.
     * @return the panel key
     */
    public String getPanelKey()
    {
        return panelKey;
    }

    /**
     * Returns the title shown to a user.
     * @return the title
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Returns the position, lower first.
     * @return the priority
     */
    public int getPriority()
    {
        return priority;
    }
}
