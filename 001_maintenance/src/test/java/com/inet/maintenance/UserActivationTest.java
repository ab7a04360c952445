/*
 * Creates accounts through the helpers of UserCleanupTest, with one fresh token in all their
 * names. It posts them to maintenance_user_deactivation and maintenance_user_reactivation, either
 * as a list of chosen IDs or as all accounts found by range, term and filter. Each test checks the
 * counters and the error messages in the answer and reads the account state back from the
 * UserManager.
 */
package com.inet.maintenance;

import static com.inet.maintenance.UserCleanupTest.BASE;
import static com.inet.maintenance.UserCleanupTest.account;
import static com.inet.maintenance.UserCleanupTest.ok;
import static com.inet.maintenance.UserCleanupTest.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Deactivation and reactivation of chosen or all found user accounts, with their messages.
 */
public class UserActivationTest
{
    /**
     * The range from 0 to Long.MAX_VALUE takes every last access, so only the token limits the
     * search. A null filter is concatenated as the text null and so becomes JSON null, while a
     * filter key must be passed with its quotes.
     */
    private static String all( String field, String term, String filter )
    {
        return "{\"" + field + "\":true,\"firstTimeStamp\":0,\"secondTimeStamp\":" + Long.MAX_VALUE + ",\"searchTerm\":\"" + term + "\",\"filter\":" + filter + "}";
    }

    /**
     * The field names follow from the prefix: for "Deactivate" they are toDeactivateTotal,
     * deactivated and failed. Comparing the three as one list reports all of them at once,
     * together with the full result.
     */
    private static void assertResult( JsonObject result, String prefix, int total, int done, int failed, List<String> errors )
    {
        assertEquals( List.of( total, done, failed ), List.of( result.get( "to" + prefix + "Total" ).getAsInt(), result.get( prefix.toLowerCase() + "d" ).getAsInt(),
                                                               result.get( "failed" ).getAsInt() ), result.toString() );
        List<String> messages = new ArrayList<>();
        result.getAsJsonArray( "errors" ).forEach( message -> messages.add( message.getAsString() ) );
        // The messages are compared as an ordered list, so their order in the answer is part of
        // the check.
        assertEquals( errors, messages );
    }

    @Test
    public void deactivationAndReactivationOfChosenAccounts()
    {
        String t = token();
        GUID active = account( t + " a", BASE, "Standard", true, null );
        GUID inactive = account( t + " b", BASE, "Standard", false, null );
        // The third ID was never stored, so there are 3 accounts in all: 1 is deactivated and 2
        // fail, one already inactive and one no longer existing.
        String chosen = "{\"selectedUsers\":[\"" + active + "\",\"" + inactive + "\",\"" + GUID.generateNew() + "\"]}";
        assertResult( ok( "maintenance_user_deactivation", chosen ).getAsJsonObject(), "Deactivate", 3, 1, 2,
                      List.of( "The user account " + t + " b is already deactivated.", "1 user accounts no longer exist." ) );
        assertFalse( UserManager.getInstance().getUserAccount( active ).isActive() );

        chosen = "{\"selectedUsers\":[\"" + active + "\",\"" + GUID.generateNew() + "\"]}";
        assertResult( ok( "maintenance_user_reactivation", chosen ).getAsJsonObject(), "Reactivate", 2, 1, 1, List.of( "1 user accounts no longer exist." ) );
        assertTrue( UserManager.getInstance().getUserAccount( active ).isActive() );
        // The same request is sent again; the account is now active already, so 0 are changed and
        // 2 fail.
        assertResult( ok( "maintenance_user_reactivation", chosen ).getAsJsonObject(), "Reactivate", 2, 0, 2,
                      List.of( "The user account " + t + " a is already active.", "1 user accounts no longer exist." ) );
    }

    @Test
    public void allFoundUnlockedAccountsAreChanged()
    {
        String t = token();
        GUID active = account( t + " a", BASE, "Standard", true, null );
        GUID locked = account( t + " b", BASE, "Standard", true, "locked" );
        account( t + " c", BASE, "Temp", true, null );
        // Of the three accounts only a is counted, because b is locked and c is of type Temp; the
        // total is therefore 1.
        assertResult( ok( "maintenance_user_deactivation", all( "deactivateAll", t, null ) ).getAsJsonObject(), "Deactivate", 1, 1, 0, List.of() );
        assertTrue( UserManager.getInstance().getUserAccount( locked ).isActive() );
        // a deactivated account stays unlocked, so "all" finds it again; the filter keeps the deactivated ones
        assertResult( ok( "maintenance_user_reactivation", all( "reactivateAll", t, "\"deactivatedusers\"" ) ).getAsJsonObject(), "Reactivate", 1, 1, 0, List.of() );
        assertTrue( UserManager.getInstance().getUserAccount( active ).isActive() );
    }

    @Test
    public void moreThanElevenMessagesAreCut()
    {
        String t = token();
        for( int i = 0; i < 12; i++ )
        {
            // Every account is already deactivated, so each of the 12 fails with a message.
            account( t + " " + i, BASE, "Standard", false, null );
        }
        JsonObject result = ok( "maintenance_user_deactivation", all( "deactivateAll", t, null ) ).getAsJsonObject();
        assertEquals( 12, result.get( "failed" ).getAsInt() );
        assertEquals( 11, result.getAsJsonArray( "errors" ).size() );
        // Ten messages are kept and the eleventh sums up the rest: 12 failures minus 10 shown
        // gives 2 more.
        assertEquals( "... and 2 more errors.", result.getAsJsonArray( "errors" ).get( 10 ).getAsString() );
    }
}
