/*
 * Tests the two batch-edit service methods for user accounts through the running test server. It
 * reuses BASE, account, token and ok from UserCleanupTest. editproperties answers groups of
 * fields, which the first test flattens into key=value lines. saveproperties takes either a list
 * of chosen account IDs or editAll with a search, together with the values, and answers how many
 * accounts it changed. The third test shows that the account made as locked and an unknown ID are
 * passed over, and that one invalid value rejects the whole save.
 */
package com.inet.maintenance;

import static com.inet.maintenance.UserCleanupTest.BASE;
import static com.inet.maintenance.UserCleanupTest.account;
import static com.inet.maintenance.UserCleanupTest.ok;
import static com.inet.maintenance.UserCleanupTest.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The batch-editable fields of the user accounts and saving values to several accounts.
 */
public class MultiEditUsersTest
{
    @Test
    public void fieldsAreTheBatchEditableOnesByPanel()
    {
        List<String> groups = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        ok( "multiedituser.editproperties", null ).getAsJsonObject().getAsJsonArray( "groups" ).forEach( group -> {
            groups.add( group.getAsJsonObject().get( "groupName" ).getAsString() );
            group.getAsJsonObject().getAsJsonArray( "fields" ).forEach( field -> {
                JsonObject f = field.getAsJsonObject();
                // Each field becomes key=value, with " enabled" appended when its value is
                // enabled; for example, language with value en that is not enabled gives
                // language=en.
                keys.add( f.get( "fieldKey" ).getAsString() + "=" + f.getAsJsonObject( "fieldValue" ).get( "value" ).getAsString()
                    + ( f.getAsJsonObject( "fieldValue" ).get( "enabled" ).getAsBoolean() ? " enabled" : "" ) );
            } );
        } );
        // the lock message is not batch editable; a field without value shows its default
        assertEquals( List.of( "General", "Contact", "Settings" ), groups );
        assertEquals( List.of( "department=", "email=", "language=en" ), keys );
    }

    @Test
    public void withoutPermissionFieldsAndSavingAreRefused()
    {
        // Denying the permission to create users through this system property makes both methods
        // answer 400 with the permission message. It is cleared in finally so later tests run with
        // that permission again.
        System.setProperty( "standin.deny", UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS.getName() );
        try
        {
            for( String method : List.of( "multiedituser.editproperties", "multiedituser.saveproperties" ) )
            {
                HttpResponse<String> response = TestServer.call( method, "{}" );
                assertEquals( 400, response.statusCode() );
                assertEquals( "You do not have the permission to edit user accounts.", response.body() );
            }
        }
        finally
        {
            System.clearProperty( "standin.deny" );
        }
    }

    @Test
    public void valuesAreSavedToTheChosenUnlockedAccounts()
    {
        String t = token();
        GUID open = account( t + " open", BASE, "Standard", true, null );
        GUID locked = account( t + " locked", BASE, "Standard", true, "locked" );
        account( t + " inactive", BASE, "Standard", false, null );
        // Three IDs are chosen: the open account, the locked one, and a fresh ID that matches no
        // account.
        String chosen = "\"selectedUsers\":[\"" + open + "\",\"" + locked + "\",\"" + GUID.generateNew() + "\"]";
        // Only the open account is changed, so the answer is 1.
        assertEquals( 1, ok( "multiedituser.saveproperties", "{" + chosen + ",\"values\":{\"department\":\" Ops \",\"email\":\"a@b.org; c@d.org\"}}" ).getAsInt() );
        UserManager users = UserManager.getInstance();
        UserAccount account = users.getUserAccount( open );
        // The department " Ops " is stored trimmed as Ops.
        assertEquals( "Ops", account.getValue( UsersAndGroups.FIELD_DEPARTMENT ) );
        // The "; " separator between addresses is stored as ", ".
        assertEquals( "a@b.org, c@d.org", account.getValue( UsersAndGroups.FIELD_EMAIL ) );
        // The account made as locked got no department.
        assertNull( users.getUserAccount( locked ).getValue( UsersAndGroups.FIELD_DEPARTMENT ) );

        // one invalid value saves nothing
        HttpResponse<String> invalid = TestServer.call( "multiedituser.saveproperties", "{" + chosen + ",\"values\":{\"department\":\"IT\",\"language\":\"xx\"}}" );
        assertEquals( 400, invalid.statusCode() );
        // The department IT was valid but was not written, because the language xx in the same
        // request was refused.
        assertEquals( "Ops", users.getUserAccount( open ).getValue( UsersAndGroups.FIELD_DEPARTMENT ) );
        // no values: the accounts stay as they are
        assertEquals( 1, ok( "multiedituser.saveproperties", "{" + chosen + "}" ).getAsInt() );

        // "all" edits the found unlocked accounts
        assertEquals( 2, ok( "multiedituser.saveproperties", "{\"editAll\":true,\"firstTimeStamp\":0,\"secondTimeStamp\":" + Long.MAX_VALUE
            + ",\"searchTerm\":\"" + t + "\",\"filter\":null,\"values\":{\"language\":\"de\"}}" ).getAsInt() );
        // With editAll the time range 0 to Long.MAX_VALUE and the token find this test's three
        // accounts. The answer 2 counts the open and the inactive one.
        assertEquals( "de", users.getUserAccount( open ).getValue( UsersAndGroups.FIELD_LANGUAGE ) );
        // The locked account keeps language en.
        assertEquals( "en", users.getUserAccount( locked ).getValue( UsersAndGroups.FIELD_LANGUAGE ) );
    }
}
