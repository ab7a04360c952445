/*
 * Runs the login modification service methods against the running test server. Each test makes
 * fresh domains with domain() and imports accounts holding logins in them with account(). It then
 * calls init, result (the preview) or execute, and compares the answer lines from lines(), the
 * changed domain entries from entries() and the stored logins read back by logins(). ok() and
 * refused() check the HTTP status and return the body; ProgramDataTest imports them too. Every
 * domain comes from a random UUID, so accounts left by earlier tests do not change the counts a
 * test checks.
 */
package com.inet.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Login modification (init, preview, execute) on accounts with domains that only one test uses.
 */
public class LoginModificationTest
{
    /**
     * Calls a service method that must answer 200.
     * @param method the method
     * @param body the JSON body or null
     * @return the answer, null for an empty one
     */
    static JsonElement ok( String method, String body )
    {
        HttpResponse<String> response = TestServer.call( method, body );
        assertEquals( 200, response.statusCode(), method + ": " + response.body() );
        // An empty body becomes null rather than being parsed.
        return response.body().isEmpty() ? null : JsonParser.parseString( response.body() );
    }

    /**
     * Calls a service method that must answer 400.
     * @param method the method
     * @param body the JSON body
     * @return the message
     */
    static String refused( String method, String body )
    {
        HttpResponse<String> response = TestServer.call( method, body );
        // The body is part of the failure message, so a failing test shows what the server
        // answered.
        assertEquals( 400, response.statusCode(), method + ": " + response.body() );
        return response.body();
    }

    private static String domain()
    {
        // Six characters of a random UUID, upper-cased, after the prefix: a UUID starting 3f9a1c
        // gives P83F9A1C. The upper case matters because the tests also pass the lower-case form,
        // to see that domains are matched without regard to case.
        return "P8" + UUID.randomUUID().toString().substring( 0, 6 ).toUpperCase();
    }

    /**
     * Creates an account in the user store of the running program.
     * @param active false for a deactivated account
     * @param logins the logins as "source:id" or "source:id:additional data"
     * @return its ID
     */
    private static GUID account( boolean active, String... logins )
    {
        TestServer.get();
        GUID id = GUID.generateNew();
        JsonObject json = new JsonObject();
        json.addProperty( "id", id.toString() );
        json.addProperty( "displayName", "p8 " + id );
        json.addProperty( "active", active );
        JsonArray array = new JsonArray();
        for( String login : logins )
        {
            // A login is split on colons into source, ID and optional additional data, so the
            // parts here must not contain a colon.
            String[] parts = login.split( ":" );
            JsonObject settings = new JsonObject();
            settings.addProperty( "loginSource", parts[0] );
            settings.addProperty( "loginID", parts[1] );
            // Without a third part the additional data is JSON null, which logins() reads back as
            // the text null.
            settings.addProperty( "additionalData", parts.length > 2 ? parts[2] : null );
            array.add( settings );
        }
        json.add( "logins", array );
        // The account goes in as a JSON array of one, with the generated ID, so the test can look
        // it up afterwards.
        UserManager.getInstance().importAccounts( "[" + json + "]" );
        return id;
    }

    private static List<String> logins( GUID id )
    {
        List<String> result = new ArrayList<>();
        for( LoginSettings settings : UserManager.getInstance().getUserAccount( id ).getLoginSettings() )
        {
            // Each login becomes source:loginID:additionalData, and a null value prints as null,
            // e.g. system:P83F9A1C\anna:null.
            result.add( settings.getLoginSource() + ":" + settings.getLoginID() + ":" + settings.getAdditionalData() );
        }
        // Sorted in natural order, so the comparisons do not depend on the order the store
        // returns.
        result.sort( null );
        return result;
    }

    private static String params( String task, String existing, String newDomain )
    {
        // The body is built without escaping, so domains must not hold quotes or backslashes. With
        // newDomain null the key is left out, which is how deletelogin and the missing-domain case
        // are sent.
        return "{\"key\":\"loginmodification." + task + "\",\"params\":{\"existingDomain\":\"" + existing + "\""
            + ( newDomain == null ? "" : ",\"newDomain\":\"" + newDomain + "\"" ) + "}}";
    }

    private static List<String> lines( JsonElement result )
    {
        List<String> lines = new ArrayList<>();
        // The preview and execute answers carry their text lines in the array result.
        result.getAsJsonObject().getAsJsonArray( "result" ).forEach( line -> lines.add( line.getAsString() ) );
        return lines;
    }

    private static List<String> entries( JsonArray values )
    {
        List<String> result = new ArrayList<>();
        // Each value becomes key=displayName, e.g. P83F9A1C=P83F9A1C (2 logins).
        values.forEach( v -> result.add( v.getAsJsonObject().get( "key" ).getAsString() + "=" + v.getAsJsonObject().get( "displayName" ).getAsString() ) );
        return result;
    }

    @Test
    public void initListsTheTasksAndTheDomainsWithTheirLoginCounts()
    {
        String d1 = domain();
        String d2 = domain();
        // Only the system logins are counted for d1: d1\anna and d1/bob make 2, so a slash
        // separates the domain too and the ldap login is left out. The inactive account is also
        // counted.
        account( true, "system:" + d1 + "\\anna", "system:" + d2.toLowerCase() + "/anna", "ldap:" + d1 + "\\x" );
        account( false, "system:" + d1 + "/bob", "system:nodomain" );
        JsonArray tasks = ok( "maintenance_loginmodification_init", null ).getAsJsonObject().getAsJsonArray( "taskDefinitions" );
        List<String> keys = new ArrayList<>();
        for( JsonElement task : tasks )
        {
            JsonObject definition = task.getAsJsonObject();
            keys.add( definition.get( "key" ).getAsString() );
            JsonObject parameter = definition.getAsJsonObject( "parameter" );
            assertEquals( "existingDomain", parameter.getAsJsonObject( "key" ).get( "key" ).getAsString() );
            List<String> values = entries( parameter.getAsJsonArray( "values" ) );
            assertTrue( values.contains( d1 + "=" + d1 + " (2 logins)" ), values.toString() );
            // The lower-case d2 login counts under the upper-case key, while its display name
            // keeps the lower case it was stored with.
            assertTrue( values.contains( d2 + "=" + d2.toLowerCase() + " (1 logins)" ), values.toString() );
            // The domain values of each task must already be in sorted order.
            assertEquals( values.stream().sorted().collect( Collectors.toList() ), values );
        }
        assertEquals( List.of( "loginmodification.addlogin", "loginmodification.deletelogin", "loginmodification.renamelogin" ), keys );
        // The titles come back as English texts.
        assertEquals( "Add logins", tasks.get( 0 ).getAsJsonObject().get( "title" ).getAsString() );
    }

    @Test
    public void previewCountsWithoutChangingTheLogins()
    {
        String d1 = domain();
        String d2 = domain();
        GUID anna = account( true, "system:" + d1 + "\\anna" );
        account( false, "system:" + d1 + "\\bob" );
        account( true, "system:" + d2 + "\\bob" );
        // d1 holds anna (active) and bob (inactive), and d2\bob already exists on a third account.
        // Adding the d1 logins to d2 therefore adds only anna's: 1 added and 1 left out, while
        // both d1 accounts still count as concerned.
        JsonElement add = ok( "maintenance_loginmodification_result", params( "addlogin", d1, d2 ) );
        assertEquals( "loginmodification.addlogin", add.getAsJsonObject().get( "key" ).getAsString() );
        assertEquals( List.of( "1 logins will be added in the domain " + d2 + ".", "User accounts concerned: 1 active, 1 inactive.",
                               "1 logins already exist in the new domain and are left out." ), lines( add ) );
        // The fresh domain X plus d2 holds no logins, so both d1 logins would move.
        assertEquals( List.of( "2 logins will be moved to the domain X" + d2 + ".", "User accounts concerned: 1 active, 1 inactive." ),
                      lines( ok( "maintenance_loginmodification_result", params( "renamelogin", d1, "X" + d2 ) ) ) );
        assertEquals( List.of( "2 logins of the domain " + d1 + " will be deleted.", "User accounts concerned: 1 active, 1 inactive." ),
                      lines( ok( "maintenance_loginmodification_result", params( "deletelogin", d1, null ) ) ) );
        // The three previews changed nothing: anna still holds her single d1 login.
        assertEquals( List.of( "system:" + d1 + "\\anna:null" ), logins( anna ) );
    }

    @Test
    public void executeRenamesAddsAndDeletesWithConflictsCounted()
    {
        String d1 = domain();
        String d2 = domain();
        String d3 = domain();
        GUID anna = account( true, "system:" + d1 + "\\anna" );
        GUID anna2 = account( false, "system:" + d1.toLowerCase() + "/Anna" );
        GUID bob = account( true, "system:" + d1 + "\\bob" );
        account( true, "system:" + d2 + "\\bob" );
        GUID cleo = account( true, "system:" + d1 + "\\cleo:sid=3", "ldap:" + d1 + "\\cleo" );

        // anna and Anna would both become d2\anna: only one is moved; bob exists in d2 already
        JsonObject rename = ok( "maintenance_loginmodification_execute", params( "renamelogin", d1, d2 ) ).getAsJsonObject();
        List<String> lines = lines( rename );
        // cleo's system login and one of the two annas move, so 2 are moved. The other anna and
        // bob, whose login already exists in d2, are the 2 left out, reported in the third line.
        assertEquals( "2 logins were moved to the domain " + d2 + ".", lines.get( 0 ) );
        assertEquals( "2 logins already exist in the new domain and are left out.", lines.get( 2 ) );
        // d2 now holds bob, the moved anna and cleo, 3 logins, while d1 keeps the two left out.
        assertEquals( List.of( d2 + "=" + d2 + " (3 logins)", d1 + "=" + d1 + " (2 logins)" ), entries( rename.getAsJsonArray( "modifiedEntrys" ) ) );
        // Only cleo's system login moves, and its additional data sid=3 goes with it; the ldap
        // login stays in d1.
        assertEquals( List.of( "ldap:" + d1 + "\\cleo:null", "system:" + d2 + "\\cleo:sid=3" ), logins( cleo ) );
        List<String> annas = new ArrayList<>( logins( anna ) );
        annas.addAll( logins( anna2 ) );
        // Which of the two anna accounts moved is not fixed, so their logins are counted together
        // and compared without case.
        assertEquals( 1, annas.stream().filter( l -> l.toUpperCase().startsWith( "SYSTEM:" + d2 + "\\ANNA:" ) ).count(), annas.toString() );

        // The two logins still in d1 are added under the lower-case d3.
        JsonObject add = ok( "maintenance_loginmodification_execute", params( "addlogin", d1, d3.toLowerCase() ) ).getAsJsonObject();
        assertEquals( "2 logins were added in the domain " + d3.toLowerCase() + ".", lines( add ).get( 0 ) );
        // The entry key is the upper-case form, while the display name keeps the case given in the
        // request.
        assertEquals( List.of( d3 + "=" + d3.toLowerCase() + " (2 logins)" ), entries( add.getAsJsonArray( "modifiedEntrys" ) ) );

        JsonObject delete = ok( "maintenance_loginmodification_execute", params( "deletelogin", d1, null ) ).getAsJsonObject();
        assertEquals( "2 logins of the domain " + d1 + " were deleted.", lines( delete ).get( 0 ) );
        // With no logins left in d1 its entry has an empty display name.
        assertEquals( List.of( d1 + "=" ), entries( delete.getAsJsonArray( "modifiedEntrys" ) ) );
        // bob keeps only the login that was added in d3.
        assertEquals( List.of( "system:" + d3.toLowerCase() + "\\bob:null" ), logins( bob ) );
        // Once d1 has no logins, init no longer offers it as a value.
        assertTrue( !ok( "maintenance_loginmodification_init", null ).toString().contains( "\"" + d1 + "\"" ) );
    }

    @Test
    public void wrongInputIsRefusedWithItsMessage()
    {
        String d1 = domain();
        account( true, "system:" + d1 + "\\anna" );
        String noDomain = "Enter a new domain that differs from the chosen domain.";
        assertEquals( noDomain, refused( "maintenance_loginmodification_result", params( "addlogin", d1, null ) ) );
        // Renaming to the same domain in lower case gets the same message as a missing new domain,
        // because domains compare without case.
        assertEquals( noDomain, refused( "maintenance_loginmodification_result", params( "renamelogin", d1, d1.toLowerCase() ) ) );
        // A fresh domain holds no logins, so nothing can change.
        assertEquals( "No login can be changed.", refused( "maintenance_loginmodification_result", params( "addlogin", domain(), d1 ) ) );
        // An unknown task key is refused both by result and by execute.
        assertEquals( "The task does not exist.", refused( "maintenance_loginmodification_result", params( "nothing", d1, null ) ) );
        assertEquals( "The task does not exist.", refused( "maintenance_loginmodification_execute", params( "nothing", d1, null ) ) );
    }
}
