// Stand-in for the host server's class com.inet.taskplanner.server.api.field.SelectField (the real server is not part of this project).
package com.inet.taskplanner.server.api.field;

import com.inet.config.structure.model.LocalizedKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A settings field with a choice among options.
 */
public class SelectField
{
    private final String             key;

    private final String             label;

    private final List<LocalizedKey> options;

    private String                   value;

    /**
     * Create the field.
     *
     * @param key the property key
     * @param label the label
     * @param options the options
     */
    public SelectField( String key, String label, List<LocalizedKey> options )
    {
        this.key = key;
        this.label = label;
        this.options = new ArrayList<>( options );
    }

    /**
     * @param value the preselected option key
     */
    public void setValue( String value )
    {
        this.value = value;
    }
}
