/*
 * Writes one set of field values to many user accounts and returns how many accounts were updated.
 * After a permission check, and inside a privileged user account scope, it maps field keys to user
 * field definitions and works out the target users. These are either the explicit selection or,
 * for edit-all, the result of a last-access search with an optional named filter. Each submitted
 * string is converted and validated through its definition into one shared MutableUserData, which
 * is then written to each target account that exists and has no locked value.
 */
package com.inet.maintenance.server.useraccounts.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.maintenance.server.useraccounts.UserCleanupUtils;
import com.inet.maintenance.server.useraccounts.data.MultiEditUsersSaveRequestData;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.EmailUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Handler for "multiedituser.saveproperties"
 */
public class MultiEditUsersSaveHandler
    extends ServiceMethod<MultiEditUsersSaveRequestData, Integer>
{

  /**
   * Constructor
   */
  public MultiEditUsersSaveHandler()
  {
    super();
  }

  /**
   * Save all modified properties back to the selected user accounts (those not locked)
   *
   * @param req The HTTP request
   * @param res The HTTP response
   * @param data The request input data
   * @return the number of saved users
   * @throws IOException if the HTTP response can not be written
   */
  public Integer saveProperties( @Nonnull final HttpServletRequest req,
                                 @Nonnull final HttpServletResponse res,
                                 MultiEditUsersSaveRequestData data )
      throws IOException
  {
    // Uses the same permission as the field listing, so the fields a caller can see and the fields
    // they can save follow the same rule.
    if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS ) )
    {
      throw new ClientMessageException( UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.accessdenied" ) );
    }

    // The scope covers every lookup and update below, and try-with-resources closes it even when
    // conversion or validation throws.
    try( UserAccountScope us = UserAccountScope.createPrivileged() )
    {
      @Nonnull
      List<FieldDefinition> fields = DynamicExtensionManager.getInstance().get( FieldDefinition.class );
      // Maps field key to definition. If two user field definitions share a key, the later one in
      // the list replaces the earlier one.
      Map<String, UserFieldDefinition> fieldMap = new HashMap<>();
      for( FieldDefinition field : fields )
      {
        if( field instanceof UserFieldDefinition )
        {
          fieldMap.put( field.getFieldKey(), (UserFieldDefinition)field );
        }
      }

      List<GUID> users = null;
      // For edit-all, the targets are recomputed on the server from the search criteria instead of
      // being taken from a client list.
      if( data.isEditAll() )
      {
        UserOrGroupFilter filter = null;
        // If the filter name makes the lookup throw IllegalStateException, the filter stays null
        // and the search runs on the plain term.
        try
        {
          filter = ServerPluginManager.getInstance()
                                      .getSingleInstanceByName( UserOrGroupFilter.class, data.getFilter(), false );
        }
        catch( IllegalStateException e )
        {
          // continue without filter
        }

        // The filter's search prefix is placed in front of the search term, so the search itself
        // is narrowed. With no filter, the term is used as it is.
        List<SearchResultEntry<GUID>> entries = UserCleanupUtils.searchUsersByLastAccess( UserManager.getRecoveryEnabledInstance(),
                                                                                    ( filter != null
                                                                                                    ? filter.getSearchPrefix()
                                                                                                    : ""
                                                                                    ) + data.getSearchTerm(),
                                                                                    data.getFirstTimeStamp(),
                                                                                    data.getSecondTimeStamp(), false )
                                                          .getEntries();

        if( filter != null )
        {
          // The filter works on the iterator of the entries before the ids are collected, so the
          // id list reflects what the filter leaves in the list.
          filter.filterEntries( entries.iterator(), Type.user );
        }
        users = entries.stream()
                       .map( SearchResultEntry::getId )
                       .collect( Collectors.toList() );
      }
      else
      {
        // The selected ids are used as given; the existence and lock checks below still apply to
        // each one.
        users = data.getSelectedUsers();
      }

      // A single MutableUserData is built once and the same object is written to every target, so
      // all updated accounts get identical values.
      MutableUserData userData = new MutableUserData();
      Map<String, String> values = data.getValues();
      final UserManager userManager = UserManager.getRecoveryEnabledInstance();
      for( String key : values.keySet() )
      {
        // Keys that the user manager does not know are ignored without an error.
        UserField userField = userManager.getField( key );
        if( userField != null )
        {
          // convert the value (string) back to the object value
          String stringValue = values.get( key );
          UserFieldDefinition definition = fieldMap.get( key );
          // A known user field with no matching user field definition causes a
          // NullPointerException here, which ends the save before any account is changed.
          Object value = Objects.requireNonNull( definition ).convertFromString( stringValue );

          // All values are converted and validated before the update loop, so a value that fails
          // here stops the save with no accounts written.
          definition.validate( value );

          // email fields can deliver a list of addresses here, that needs to be converted back to a string for
          // the user data
          if( definition instanceof EmailUserFieldDefinition && value instanceof ArrayList )
          {
            value = EmailAddressHelper.get().convertEmailAddressesToString( (List)value, false );
          }
          userData.put( userField, value );
        }
      }

      // Counts only the accounts that are actually written, not the number of target ids.
      int savedUsers = 0;
      // Iterate over selected users and set the updated values
      for( GUID id : users )
      {
        // Make sure the user account is not locked
        UserAccount ua = userManager.getUserAccount( id );
        // Skips ids without an account and accounts with any value in the locked field. For
        // example, 5 ids with one unknown and one locked account return 3.
        if( ua != null && ua.getValue( UsersAndGroups.FIELD_USER_LOCKED ) == null )
        {
          // Each account is updated separately. If one update throws, accounts updated earlier
          // keep their new values.
          userManager.updateUserData( id, userData );
          savedUsers++;
        }
      }

      return savedUsers;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "multiedituser.saveproperties";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Integer invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, MultiEditUsersSaveRequestData data )
      throws IOException
  {
    // Delegates to the public method, which does the permission check itself.
    return saveProperties( req, res, data );
  }
}
