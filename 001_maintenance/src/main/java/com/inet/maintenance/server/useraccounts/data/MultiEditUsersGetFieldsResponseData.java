/*
 * Describes the user fields offered for editing many users at once, grouped by group name. Each
 * field entry copies label, field key, group key and display type from a field definition. Its
 * value is forced to the default value and disabled. Groups and the outer response store the lists
 * they are given without copying them.
 */
package com.inet.maintenance.server.useraccounts.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.util.ArrayList;

@JsonData
public class MultiEditUsersGetFieldsResponseData
{
  @JsonData
  public static class MultiEditUsersFieldData
  {
    private String label;

    private String fieldKey;

    private String groupKey;

    private String displayType;

    private FieldValue fieldValue;

    public MultiEditUsersFieldData( FieldDefinition fieldDefinition, FieldValue fieldValue, String defaultValue )
    {
      this.label = fieldDefinition.getLabel();
      this.fieldKey = fieldDefinition.getFieldKey();
      this.groupKey = fieldDefinition.getGroupKey();
      this.displayType = fieldDefinition.getDisplayType();

      // A null fieldValue is replaced by one built from defaultValue. Either way the value is then
      // set to defaultValue and disabled, so a passed-in FieldValue is changed and its earlier
      // value is overwritten.
      if( fieldValue == null )
      {
        fieldValue = new FieldValue( defaultValue );
      }

      fieldValue.setValue( defaultValue );
      fieldValue.setEnabled( false );
      this.fieldValue = fieldValue;
    }

    public String getGroupKey()
    {
      return groupKey;
    }

    public String getFieldKey()
    {
      return fieldKey;
    }
  }

  @JsonData
  public static class MultiEditUsersFieldGroup
  {
    private ArrayList<MultiEditUsersFieldData> fields;

    private String groupName;

    public MultiEditUsersFieldGroup( String groupName, ArrayList<MultiEditUsersFieldData> fields )
    {
      this.groupName = groupName;
      this.fields = fields;
    }

    public String getGroupName()
    {
      return groupName;
    }

    public ArrayList<MultiEditUsersFieldData> getFields()
    {
      return fields;
    }
  }

  private ArrayList<MultiEditUsersFieldGroup> groups;

  public MultiEditUsersGetFieldsResponseData( ArrayList<MultiEditUsersFieldGroup> groups )
  {
    this.groups = groups;
  }

  public ArrayList<MultiEditUsersFieldGroup> getGroups()
  {
    return groups;
  }

}
