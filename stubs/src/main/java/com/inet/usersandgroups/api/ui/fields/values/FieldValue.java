// Stand-in for the host server's class com.inet.usersandgroups.api.ui.fields.values.FieldValue (the real server is not part of this project).
package com.inet.usersandgroups.api.ui.fields.values;

/**
 * The value of a field as the client shows it, and whether the client lets a user edit it.
 */
public class FieldValue
{
    private String  value;

    private boolean enabled = true;

    /**
     * Creates an editable value.
     * @param value the value as text
     */
    public FieldValue( String value )
    {
        this.value = value;
    }

    /**
     * Returns the value as text.
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Sets the value as text.
     * @param value the value
     */
    public void setValue( String value )
    {
        this.value = value;
    }

    /**
     * Sets whether the client lets a user edit the value.
     * @param enabled true if editable
     */
    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }
}
