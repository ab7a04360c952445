// Stand-in for the host server's class com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition (the real server is not part of this project).
package com.inet.usersandgroups.api.ui.fields.user;

import java.util.List;

import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * The definition of a field of the user data ({@link UserField}): how the client shows it, whether it can be set for
 * many accounts at once, and which values are valid.
 */
public class UserFieldDefinition extends FieldDefinition
{
    /** The longest text a field takes. */
    private static final int   MAX_LENGTH = 255;

    private final UserField    field;

    private final boolean      batchEditable;

    private final List<String> options;

    /**
     * Creates a definition.
     * @param field the user field
     * @param label the label shown to a user
     * @param groupKey the key of the panel that shows the field
     * @param displayType how the client shows the field, e.g. "text" or "select"
     * @param priority the position, lower first
     * @param batchEditable true if the field can be set for many accounts at once
     * @param options the valid values, null for any text
     */
    public UserFieldDefinition( UserField field, String label, String groupKey, String displayType, int priority,
                                boolean batchEditable, List<String> options )
    {
        super( field.getKey(), label, groupKey, displayType, priority );
        this.field = field;
        this.batchEditable = batchEditable;
        this.options = options;
    }

    /**
     * Returns whether the field can be set for many accounts at once.
     * @return true if batch editable
     */
    public boolean isBatchEditable()
    {
        return batchEditable;
    }

    /**
     * Returns the value of an account as the client shows it.
     * @param account the account; null for no account
     * @return the value, or null without an account or without a value
     */
    public FieldValue getFieldValue( UserAccount account )
    {
        Object value = account == null ? null : account.getValue( field );
        return value == null ? null : new FieldValue( value.toString() );
    }

    /**
     * Converts the text sent by the client to the value of the field.
     * @param value the text
     * @return the value (the trimmed text)
     */
    public Object convertFromString( String value )
    {
        return value == null ? null : value.trim();
    }

    /**
     * Checks a value.
     * @param value the value as returned by {@link #convertFromString(String)}
     * @throws ClientMessageException if the value is too long or not one of the valid values
     */
    public void validate( Object value )
    {
        String text = value == null ? "" : value.toString();
        if( text.length() > MAX_LENGTH )
        {
            throw new ClientMessageException( getLabel() + ": the value is longer than " + MAX_LENGTH + " characters." );
        }
        if( options != null && !text.isEmpty() && !options.contains( text ) )
        {
            throw new ClientMessageException( getLabel() + ": \"" + text + "\" is not one of " + options + "." );
        }
    }
}
