// Stand-in for the host server's class com.inet.usersandgroups.api.ui.fields.EmailAddressHelper (the real server is not part of this project).
package com.inet.usersandgroups.api.ui.fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Converts between the stored text of email addresses and a list of addresses.
 */
public class EmailAddressHelper
{
    private static final EmailAddressHelper INSTANCE  = new EmailAddressHelper();

    private static final Pattern            SEPARATOR = Pattern.compile( "[,;\\s]+" );

    private static final Pattern            ADDRESS   = Pattern.compile( "[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+" );

    /**
     * Returns the helper.
     * @return the helper
     */
    public static EmailAddressHelper get()
    {
        return INSTANCE;
    }

    /**
     * Splits a text into addresses at commas, semicolons and white space.
     * @param text the text, may be null
     * @return the addresses, without empty ones
     */
    public ArrayList<String> convertStringToEmailAddresses( String text )
    {
        ArrayList<String> addresses = new ArrayList<>();
        if( text != null )
        {
            for( String address : SEPARATOR.split( text.trim() ) )
            {
                if( !address.isEmpty() )
                {
                    addresses.add( address );
                }
            }
        }
        return addresses;
    }

    /**
     * Joins addresses to the stored text.
     * @param addresses the addresses
     * @param lineBreaks true to put each address on its own line, false to separate them with ", "
     * @return the text
     */
    public String convertEmailAddressesToString( List<?> addresses, boolean lineBreaks )
    {
        return addresses.stream().filter( Objects::nonNull ).map( Object::toString ).collect( Collectors.joining( lineBreaks ? "\n" : ", " ) );
    }

    /**
     * Returns whether a text is a valid email address.
     * @param address the text
     * @return true if valid
     */
    public boolean isValidAddress( String address )
    {
        return address != null && ADDRESS.matcher( address ).matches();
    }
}
