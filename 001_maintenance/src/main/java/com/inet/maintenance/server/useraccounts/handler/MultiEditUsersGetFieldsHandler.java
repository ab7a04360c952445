/*
 * Builds the list of user fields that can be edited for several users at once, grouped for
 * display. After a permission check it takes every registered field definition, keeps the user
 * field definitions that are batch editable and have a key, orders them by priority and pairs each
 * with a starting string value. It then walks the registered panels in priority order and collects
 * the prepared fields under each panel's display name, matching them by panel key. A panel whose
 * display name is already used by an earlier group is skipped, and a panel with no matching fields
 * adds no group.
 */
package com.inet.maintenance.server.useraccounts.handler;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.server.useraccounts.data.MultiEditUsersGetFieldsResponseData;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Returns the configured user fields that can be batch edited, grouped by their panels
 */
public class MultiEditUsersGetFieldsHandler
    extends ServiceMethod<Void, MultiEditUsersGetFieldsResponseData>
{

  public MultiEditUsersGetFieldsHandler()
  {
    super();
  }

  /**
   * Returns the configured user fields that can be batch edited, grouped by their panels
   *
   * @param req The HTTP request
   * @param res The HTTP response
   * @param data not used
   * @return Returns the configured user fields that can be batch edited, grouped by their panels
   * @throws IOException in case of connection errors
   */
  public MultiEditUsersGetFieldsResponseData getEditableFields( @Nonnull final HttpServletRequest req,
                                                                @Nonnull final HttpServletResponse res,
                                                                Void data )
      throws IOException
  {
    // Only callers allowed to create users get the field list; anyone else gets a client message
    // instead.
    if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS ) )
    {
      throw new ClientMessageException( UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.accessdenied" ) );
    }

    DynamicExtensionManager extensionManager = DynamicExtensionManager.getInstance();
    // Sorting by priority happens before filtering and mapping, so the collected list keeps
    // priority order, and each group built below keeps that order too. Definitions without a key
    // are dropped, because the key is needed to look up the default value.
    ArrayList<MultiEditUsersGetFieldsResponseData.MultiEditUsersFieldData> fields = new ArrayList<>(
        extensionManager.get( FieldDefinition.class ).stream()
           .sorted( Comparator.comparingInt( FieldDefinition::getPriority ) )
           .filter( definition -> definition instanceof UserFieldDefinition
                                  && ( (UserFieldDefinition)definition ).isBatchEditable()
                                  && definition.getFieldKey() != null )
           .map( d -> {
             // The default comes from the field registered under the same key. It is used only
             // when the definition returns no field value.
             Object defaultFieldValue = UsersAndGroups.getFieldByKey( d.getFieldKey() ).getDefaultValue();
             // The definition is asked for its value with a null argument; a non-null result takes
             // precedence over the default.
             FieldValue fieldValue = ( (UserFieldDefinition)d ).getFieldValue( null );

             String value;
             if( fieldValue == null )
             {
               // With neither a field value nor a default, an empty string is sent, so the value
               // string is never null on this path. For example, a default of 5 becomes "5".
               value = defaultFieldValue == null ? "" : defaultFieldValue.toString();
             }
             else
             {
               value = fieldValue.getValue();
             }

             return new MultiEditUsersGetFieldsResponseData.MultiEditUsersFieldData( d, fieldValue, value );
           } )
           .collect( Collectors.toCollection( ArrayList::new ) ) );

    // Holds at most one group per display name, in panel priority order.
    ArrayList<MultiEditUsersGetFieldsResponseData.MultiEditUsersFieldGroup> groups = new ArrayList<>();
    List<FieldPanelDefinition> panels = extensionManager.get( FieldPanelDefinition.class );
    // Panels are sorted by priority so that groups appear in that order, and so that a
    // lower-priority panel wins a clash of display names in the check below.
    Collections.sort( panels, Comparator.comparingInt( FieldPanelDefinition::getPriority ) );

    for( FieldPanelDefinition panel : panels )
    {
      // Only the first panel with a given display name is used. For example, with panel A
      // (priority 1, name "General", key a) and panel B (priority 2, name "General", key b), only
      // fields keyed to a appear, and fields of b are not returned at all.
      if( groups.stream().noneMatch( g -> g.getGroupName().equals( panel.getDisplayName() ) ) )
      {
        final String panelKey = panel.getPanelKey();
        // Filtering the priority-sorted field list keeps field order inside the group.
        ArrayList<MultiEditUsersGetFieldsResponseData.MultiEditUsersFieldData> fieldsInGroup = fields.stream()
                                                                                                     .filter(
                                                                                                         f -> f.getGroupKey()
                                                                                                                 .equals(
                                                                                                                     panelKey ) )
                                                                                                     .collect(
                                                                                                         Collectors
                                                                                                             .toCollection(
                                                                                                                 ArrayList::new ) );

        // Panels without any batch-editable field are left out, so the client never receives an
        // empty group.
        if( fieldsInGroup.size() > 0 )
        {
          groups.add( new MultiEditUsersGetFieldsResponseData.MultiEditUsersFieldGroup( panel.getDisplayName(),
                                                                                        fieldsInGroup ) );
        }
      }
    }

    return new MultiEditUsersGetFieldsResponseData( groups );
  }

  @Override
  public String getMethodName()
  {
    return "multiedituser.editproperties";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public MultiEditUsersGetFieldsResponseData invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, Void data )
      throws IOException
  {
    // Delegates to the public method, which does the permission check itself.
    return getEditableFields( req, res, data );
  }

}
