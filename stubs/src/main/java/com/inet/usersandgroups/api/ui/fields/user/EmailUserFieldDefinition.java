// Stand-in for the host server's class com.inet.usersandgroups.api.ui.fields.user.EmailUserFieldDefinition (the real server is not part of this project).
package com.inet.usersandgroups.api.ui.fields.user;

import java.util.List;

import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

/**
 * The definition of a field that holds email addresses; the client sends them as text, the field's value is a list.
 */
public class EmailUserFieldDefinition extends UserFieldDefinition
{
    /**
     * Creates a definition.
     * @param field the user field
     * @param label the label shown to a user
     * @param groupKey the key of the panel that shows the field
     * @param priority the position, lower first
     * @param batchEditable true if the field can be set for many accounts at once
     */
    public EmailUserFieldDefinition( UserField field, String label, String groupKey, int priority, boolean batchEditable )
    {
        super( field, label, groupKey, "email", priority, batchEditable, null );
    }

    /**
     * Splits the text sent by the client into addresses.
     * @param value the text
     * @return an ArrayList of the addresses
     */
    @Override
    public Object convertFromString( String value )
    {
        return EmailAddressHelper.get().convertStringToEmailAddresses( value );
    }

    /**
     * Checks that every address is valid.
     * @param value the list of addresses
     * @throws ClientMessageException for an invalid address
     */
    @Override
    public void validate( Object value )
    {
        if( value instanceof List )
        {
            for( Object address : (List<?>)value )
            {
                if( !EmailAddressHelper.get().isValidAddress( String.valueOf( address ) ) )
                {
                    throw new ClientMessageException( getLabel() + ": \"" + address + "\" is not a valid email address." );
                }
            }
            super.validate( EmailAddressHelper.get().convertEmailAddressesToString( (List<?>)value, false ) );
        }
        else
        {
            super.validate( value );
        }
    }
}
