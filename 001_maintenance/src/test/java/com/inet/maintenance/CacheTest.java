/*
 * Checks the cache maintenance handlers: the two cache entries with the user index status and the
 * search index list, the background rebuild of the user index, and the listing and text dump of
 * single search indexes. Calls go through the ok and refused helpers of LoginModificationTest,
 * whose results are read as JSON and as message text. The dump endpoint is fetched directly, and
 * one case sets a system property to get a 403 and clears it again in finally.
 */
package com.inet.maintenance;

import static com.inet.maintenance.LoginModificationTest.ok;
import static com.inet.maintenance.LoginModificationTest.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The cache sections, the rebuild of the user index, the index names and the dump of one index.
 */
public class CacheTest
{
    private static JsonArray entries()
    {
        // Reads the cacheEntries array afresh on each call, so the polling loop below sees new
        // status.
        return ok( "maintenance_cache_getentries", null ).getAsJsonObject().getAsJsonArray( "cacheEntries" );
    }

    @Test
    public void entriesShowTheIndexStatus()
    {
        JsonArray entries = entries();
        // Exactly two sections: user accounts first, search indexes second.
        assertEquals( 2, entries.size() );
        JsonObject users = entries.get( 0 ).getAsJsonObject();
        int count = UserManager.getInstance().getIndexCount();
        // no user groups: 0 of 0 counts as complete
        assertEquals( "User accounts: " + count + "/" + count + ". Groups: 0/0.", users.get( "detailsMessage" ).getAsString() );
        // Full progress and no polling follow from the counts shown above being complete.
        assertEquals( 100, users.get( "progress" ).getAsInt() );
        assertFalse( users.get( "needsPolling" ).getAsBoolean() );
        JsonObject action = users.getAsJsonObject( "cacheAction" );
        assertEquals( "reloadUsersAndGroupsCache", action.get( "id" ).getAsString() );
        assertEquals( "Rebuild the index", action.get( "title" ).getAsString() );
        assertTrue( action.get( "enabled" ).getAsBoolean() );
        // The action carries the indexer status, with toBeIndexed equal to the user count.
        assertEquals( count, action.getAsJsonObject( "currentUserManagerIndexerStatus" ).get( "toBeIndexed" ).getAsInt() );
        JsonObject indexes = entries.get( 1 ).getAsJsonObject();
        // The message names the three indexes, capitalized and in alphabetical order.
        assertEquals( "Search indexes (3): Authgroups, Usergroups, Users", indexes.get( "detailsMessage" ).getAsString() );
        // The index section reports -1 as progress, unlike the 100 of the user section.
        assertEquals( -1, indexes.get( "progress" ).getAsInt() );
        assertEquals( "indexsearchenginecache", indexes.get( "additionalTemplate" ).getAsString() );
    }

    @Test
    public void rebuildRunsInTheBackgroundAndAnUnknownActionIsRefused() throws InterruptedException
    {
        TestServer.get();
        IndexSearchEngine<?> engine = UserManager.getInstance().getSearchEngine();
        int count = UserManager.getInstance().getIndexCount();
        // The action returns at once with a message; the rebuild itself runs afterwards.
        assertEquals( "The index is rebuilt in the background.",
                      ok( "maintenance_cache_executeaction", "{\"id\":\"reloadUsersAndGroupsCache\"}" ).getAsJsonObject().get( "resultMessage" ).getAsString() );
        // Polls up to 100 times at 50 ms while the user entry still asks for polling.
        for( int i = 0; i < 100 && entries().get( 0 ).getAsJsonObject().get( "needsPolling" ).getAsBoolean(); i++ )
        {
            Thread.sleep( 50 );
        }
        // The engine itself must report no running indexer and all entries indexed.
        assertFalse( engine.getIndexerStatus( -1 ).isRunning() );
        assertEquals( count + "/" + count, engine.getIndexerStatus( count ).getStatistics() );
        // An unknown action id is refused with a message.
        assertEquals( "The cache action does not exist.", refused( "maintenance_cache_executeaction", "{\"id\":\"nothing\"}" ) );
    }

    @Test
    public void indexNamesAndTheDumpOfOneIndex()
    {
        JsonArray caches = ok( "maintenance_indexsearchcache_getentries", null ).getAsJsonObject().getAsJsonArray( "caches" );
        // Index names are listed in lowercase and sorted.
        assertEquals( "[\"authgroups\",\"usergroups\",\"users\"]", caches.toString() );
        String dumpPath = "/maintenance/maintenance_cache_downloadindexdump";
        HttpResponse<String> dump = TestServer.get( dumpPath + "?name=users" );
        assertEquals( 200, dump.statusCode() );
        // The dump is sent as an attachment named after the index.
        assertTrue( dump.headers().firstValue( "Content-Disposition" ).orElse( "" ).contains( "users_dump.txt" ) );
        // The text starts with the index name and the entry count, each on its own line.
        assertTrue( dump.body().startsWith( "Index search engine: users\nEntries: " + UserManager.getInstance().getIndexCount() + "\n" ), dump.body() );
        // Without a name parameter the answer is a message instead of a dump.
        assertEquals( "No search index was given.", TestServer.get( dumpPath ).body() );
        HttpResponse<String> unknown = TestServer.get( dumpPath + "?name=nothing" );
        assertEquals( 400, unknown.statusCode() );
        assertEquals( "The search index \"nothing\" does not exist.", unknown.body() );
        // While this system property is set the same request is expected to be refused with 403;
        // clearing it in finally keeps other tests unaffected.
        System.setProperty( "standin.deny", "configuration" );
        try
        {
            assertEquals( 403, TestServer.get( dumpPath + "?name=users" ).statusCode() );
        }
        finally
        {
            System.clearProperty( "standin.deny" );
        }
    }
}
