/*
 * Creates accounts by importing them as JSON into the UserManager of the running program. It
 * drives the user cleanup service methods over HTTP through ok, which requires status 200 and
 * parses the answer. Preview calls here always ask for pages of two. A deletion runs in the
 * background: the delete call answers with an empty body, and pollUntilDone asks
 * maintenance_usercleanup_poll until it reports done. The tests share one program and one user
 * store, so each limits its searches to the accounts that carry its own token.
 */
package com.inet.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The user cleanup section (ranges, preview, deletion with poll, search suggestions) on accounts the tests
 * create with a unique word in their names. Also holds the helpers of the other user account tests.
 */
public class UserCleanupTest
{
    /** A base time for the last access of the test accounts. */
    static final long BASE = 1_500_000_000_000L;

    /**
     * @return a word that only the accounts of one test contain
     */
    static String token()
    {
        // All tests share one program and one user store, which keeps their accounts, so the
        // random part makes this word a search term that finds only the accounts of the calling
        // test.
        return "p7" + UUID.randomUUID().toString().substring( 0, 8 );
    }

    /**
     * Creates an account in the user store of the running program.
     * @param name the display name
     * @param lastAccess the last access
     * @param type the account type, e.g. "Standard" or "Temp"
     * @param active false for a deactivated account
     * @param lockMessage the lock message or null
     * @return its ID
     */
    static GUID account( String name, long lastAccess, String type, boolean active, String lockMessage )
    {
        // The program is started first, so the account goes into the user store that the service
        // methods read.
        TestServer.get();
        GUID id = GUID.generateNew();
        JsonObject json = new JsonObject();
        json.addProperty( "id", id.toString() );
        json.addProperty( "displayName", name );
        json.addProperty( "lastAccess", lastAccess );
        json.addProperty( "type", type );
        json.addProperty( "active", active );
        JsonObject values = new JsonObject();
        // Gson writes a null lock message as JSON null; a non-null message marks the account as
        // locked, as the tests below rely on.
        values.addProperty( "userlocked", lockMessage );
        json.add( "values", values );
        // The import takes a JSON array, so the single object is wrapped in brackets.
        UserManager.getInstance().importAccounts( "[" + json + "]" );
        return id;
    }

    /**
     * Calls a service method that must answer 200.
     * @param method the method
     * @param body the JSON body
     * @return the answer
     */
    static JsonElement ok( String method, String body )
    {
        HttpResponse<String> response = TestServer.call( method, body );
        assertEquals( 200, response.statusCode(), method + ": " + response.body() );
        // An empty body gives null instead of being parsed, since the delete call answers without
        // content.
        return response.body().isEmpty() ? null : JsonParser.parseString( response.body() );
    }

    /**
     * @param users the users of a preview
     * @return their names
     */
    static List<String> names( JsonArray users )
    {
        List<String> names = new ArrayList<>();
        users.forEach( user -> names.add( user.getAsJsonObject().get( "name" ).getAsString() ) );
        return names;
    }

    private static JsonObject preview( String term, long from, long to, int offset, String filter )
    {
        // The counter 7 and the reset flag are sent so that the test can check that the answer
        // echoes them back.
        return ok( "maintenance_usercleanup_preview", "{\"firstTimeStamp\":" + from + ",\"secondTimeStamp\":" + to + ",\"searchTerm\":\"" + term
            + "\",\"offset\":" + offset + ",\"blockSize\":2,\"previewCounter\":7,\"reset\":true,\"filter\":" + filter + "}" ).getAsJsonObject();
    }

    private static JsonObject pollUntilDone()
    {
        // 200 rounds with a 50 ms pause bound the wait to about 10 seconds before the test fails.
        for( int i = 0; i < 200; i++ )
        {
            JsonObject poll = ok( "maintenance_usercleanup_poll", "{\"startIndex\":0}" ).getAsJsonObject();
            if( poll.get( "done" ).getAsBoolean() )
            {
                return poll;
            }
            sleep();
        }
        throw new AssertionError( "the deletion does not end" );
    }

    private static void sleep()
    {
        try
        {
            Thread.sleep( 50 );
        }
        catch( InterruptedException e )
        {
            throw new IllegalStateException( e );
        }
    }

    @Test
    public void initGivesRangesFiltersAndCountWithoutTemporaryAccounts()
    {
        String t = token();
        // An account with last access 0 pulls the lower end of the ranges down to 0.
        account( t + " never", 0, "Standard", true, null );
        JsonObject init = ok( "maintenance_usercleanup_init", null ).getAsJsonObject();
        assertFalse( init.get( "deletionAlreadyRunning" ).getAsBoolean() );
        assertTrue( init.get( "filterDescriptions" ).toString().contains( "\"filterkey\":\"deactivatedusers\"" ), init.toString() );
        JsonObject ranges = init.getAsJsonObject( "ranges" );
        JsonArray dates = ranges.getAsJsonArray( "dates" );
        assertEquals( 100, dates.size() );
        // an account without last access makes a first range of its own from 0
        assertEquals( 0, ranges.get( "minDate" ).getAsLong() );
        assertEquals( 0, dates.get( 0 ).getAsJsonObject().get( "start" ).getAsLong() );
        // Starting at 2 leaves out the step from the first range, which begins at 0, to the
        // second. From there on, each range must start 1 after the previous end, so no time is
        // left out.
        for( int i = 2; i < dates.size(); i++ )
        {
            assertEquals( dates.get( i - 1 ).getAsJsonObject().get( "end" ).getAsLong() + 1, dates.get( i ).getAsJsonObject().get( "start" ).getAsLong() );
        }
        assertEquals( ranges.get( "maxDate" ).getAsLong(), dates.get( 99 ).getAsJsonObject().get( "end" ).getAsLong() );

        // A Temp account and a Standard account are added, but the count grows by 1 only, because
        // temporary accounts are not counted.
        long count = ranges.get( "count" ).getAsLong();
        account( t + " temp", BASE, "Temp", true, null );
        account( t + " standard", BASE, "Standard", true, null );
        assertEquals( count + 1, ok( "maintenance_usercleanup_init", null ).getAsJsonObject().getAsJsonObject( "ranges" ).get( "count" ).getAsLong() );
        // maxCount equals the count from init even though the preview searches for the token, so
        // it is not limited by the term.
        assertEquals( count + 1, preview( t, 0, Long.MAX_VALUE, 0, null ).get( "maxCount" ).getAsLong() );
    }

    @Test
    public void previewFindsRangeAndTermWithPagingAndFilter()
    {
        String t = token();
        account( t + " a", BASE + 1000, "Standard", true, null );
        account( t + " b", BASE + 2000, "Standard", true, "gone" );
        account( t + " c", BASE + 3000, "Standard", false, null );
        account( t + " d", BASE + 2000, "Temp", true, null );

        // The Temp account d is left out, so 3 accounts match; with a block size of 2 the first
        // page holds a and b.
        JsonObject first = preview( t, BASE + 1000, BASE + 3000, 0, null );
        assertEquals( 3, first.get( "displayedCount" ).getAsInt() );
        assertEquals( List.of( t + " a", t + " b" ), names( first.getAsJsonArray( "users" ) ) );
        assertEquals( "gone", first.getAsJsonArray( "users" ).get( 1 ).getAsJsonObject().get( "lockmsg" ).getAsString() );
        // An unlocked account has no lockmsg field at all, rather than an empty one.
        assertNull( first.getAsJsonArray( "users" ).get( 0 ).getAsJsonObject().get( "lockmsg" ) );
        assertEquals( 7, first.get( "previewCounter" ).getAsInt() );
        assertTrue( first.get( "reset" ).getAsBoolean() );
        // Offset 2 gives the third match as a second page; an offset past the end, such as 5
        // below, gives an empty list.
        JsonArray second = preview( t, BASE + 1000, BASE + 3000, 2, null ).getAsJsonArray( "users" );
        assertEquals( List.of( t + " c" ), names( second ) );
        assertFalse( second.get( 0 ).getAsJsonObject().get( "active" ).getAsBoolean() );
        assertEquals( 0, preview( t, BASE + 1000, BASE + 3000, 5, null ).getAsJsonArray( "users" ).size() );

        // both ends of the range are inclusive
        assertEquals( List.of( t + " b" ), names( preview( t, BASE + 1001, BASE + 2999, 0, null ).getAsJsonArray( "users" ) ) );
        assertEquals( List.of( t + " c" ), names( preview( t, 0, Long.MAX_VALUE, 0, "\"deactivatedusers\"" ).getAsJsonArray( "users" ) ) );
        // An unknown filter key does not narrow the result, so all 3 accounts still match.
        assertEquals( 3, preview( t, 0, Long.MAX_VALUE, 0, "\"unknown\"" ).get( "displayedCount" ).getAsInt() );
    }

    @Test
    public void deletionOfChosenAndAllFoundAccountsIsPolled()
    {
        String t = token();
        GUID a = account( t + " a", BASE, "Standard", true, null );
        GUID b = account( t + " b", BASE, "Standard", true, "locked" );
        GUID c = account( t + " c", BASE, "Standard", false, null );
        // One real account plus 11 IDs that were never stored: 12 to delete, 1 deleted and 11
        // failed.
        StringBuilder chosen = new StringBuilder( "\"" + a + "\"" );
        for( int i = 0; i < 11; i++ )
        {
            chosen.append( ",\"" ).append( GUID.generateNew() ).append( '"' );
        }
        assertNull( ok( "maintenance_usercleanup_delete", "{\"selectedUsers\":[" + chosen + "]}" ) );
        JsonObject poll = pollUntilDone();
        assertEquals( 12, poll.get( "toDeleteTotal" ).getAsInt() );
        assertEquals( 1, poll.get( "deleted" ).getAsInt() );
        assertEquals( 11, poll.get( "failed" ).getAsInt() );
        // errorCount holds every failure, while the errors array is cut.
        assertEquals( 11, poll.get( "errorCount" ).getAsInt() );
        // at most the first 10 errors are sent
        assertEquals( 10, poll.getAsJsonArray( "errors" ).size() );
        // Account a is deleted without error, so the first message already comes from an unknown
        // ID.
        assertTrue( poll.getAsJsonArray( "errors" ).get( 0 ).getAsString().contains( "does not exist" ), poll.toString() );
        assertNull( UserManager.getInstance().getUserAccount( a ) );

        // "all" takes the found unlocked accounts
        ok( "maintenance_usercleanup_delete", "{\"deleteAll\":true,\"firstTimeStamp\":0,\"secondTimeStamp\":" + Long.MAX_VALUE + ",\"searchTerm\":\"" + t + "\",\"filter\":null}" );
        poll = pollUntilDone();
        // Of the token's accounts, a is gone and b is locked, so only c is deleted.
        assertEquals( 1, poll.get( "deleted" ).getAsInt() );
        assertEquals( 0, poll.get( "errorCount" ).getAsInt() );
        assertNull( UserManager.getInstance().getUserAccount( c ) );
        assertNotNull( UserManager.getInstance().getUserAccount( b ) );
    }

    @Test
    public void secondDeletionIsRefusedWhileOneRuns()
    {
        GUID a = account( token(), BASE, "Standard", true, null );
        UserManager users = UserManager.getInstance();
        // the store's lock holds the deletion at its first account
        synchronized( users )
        {
            // The first deletion starts and cannot finish, so a second request answers 400 with a
            // message, and the poll reports it as not done.
            ok( "maintenance_usercleanup_delete", "{\"selectedUsers\":[\"" + a + "\"]}" );
            HttpResponse<String> second = TestServer.call( "maintenance_usercleanup_delete", "{\"selectedUsers\":[\"" + a + "\"]}" );
            assertEquals( 400, second.statusCode() );
            assertEquals( "A deletion of user accounts is already running.", second.body() );
            assertFalse( ok( "maintenance_usercleanup_poll", "{\"startIndex\":0}" ).getAsJsonObject().get( "done" ).getAsBoolean() );
        }
        // Leaving the block lets the first deletion go on, so the poll ends with its one account
        // deleted.
        assertEquals( 1, pollUntilDone().get( "deleted" ).getAsInt() );
    }

    @Test
    public void searchTagsLeaveOutTemporaryAccounts()
    {
        String t = token();
        account( t + " standard", BASE, "Standard", true, null );
        account( t + " temporary", BASE, "Temp", true, null );
        // The suggestions are checked as JSON text, so a substring test is enough.
        String tags = ok( "maintenance_usercleanup_getsearchtags", "{\"searchTerm\":\"" + t + "\"}" ).toString();
        assertTrue( tags.contains( "\"displayName\":\"" + t + " standard\"" ), tags );
        assertFalse( tags.contains( "temporary" ), tags );
        // A term that begins the word lastaccess is offered the key lastaccess: as a suggestion.
        assertTrue( ok( "maintenance_usercleanup_getsearchtags", "{\"searchTerm\":\"lastacc\"}" ).toString().contains( "\"key\":\"lastaccess:\"" ) );
    }
}
