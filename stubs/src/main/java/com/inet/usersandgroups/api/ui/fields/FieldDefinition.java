// Stand-in for the host server's class com.inet.usersandgroups.api.ui.fields.FieldDefinition (the real server is not part of this project).
package com.inet.usersandgroups.api.ui.fields;

/**
 * A field shown in the user interface of the users and groups management; registered in the
 * {@code DynamicExtensionManager}.
 */
public class FieldDefinition
{
    private final String fieldKey;

    private final String label;

    private final String groupKey;

    private final String displayType;

    private final int    priority;

    /**
     * Creates a field definition.
     * @param fieldKey the key of the field
     * @param label the label shown to a user
     * @param groupKey the key of the panel ({@code FieldPanelDefinition}) that shows the field
     * @param displayType how the client shows the field, e.g. "text" or "select"
     * @param priority the position, lower first
     */
    public FieldDefinition( String fieldKey, String label, String groupKey, String displayType, int priority )
    {
        this.fieldKey = fieldKey;
        this.label = label;
        this.groupKey = groupKey;
        this.displayType = displayType;
        this.priority = priority;
    }

    /**
     * Returns the key of the field.
     * @return the key
     */
    public String getFieldKey()
    {
        return fieldKey;
    }

    /**
     * Returns the label shown to a user.
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * Returns the key of the panel that shows the field.
     * @return the panel key
     */
    public String getGroupKey()
    {
        return groupKey;
    }

    /**
     * Returns how the client shows the field.
     * @return the display type
     */
    public String getDisplayType()
    {
        return displayType;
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
