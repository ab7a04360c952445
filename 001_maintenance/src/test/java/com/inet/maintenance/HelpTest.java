package com.inet.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;

/**
 * The help providers of registerHelp, asked through the start's help route, with their visibility rules.
 */
public class HelpTest
{
    /**
     * The help route answers one entry per help provider, telling whether it shows the page given
     * in the query.
     */
    private static final String JOB_PAGE   = "page=taskplanner.job.backup";

    private static final String CACHE_PAGE = "page=cache&parent=maintenance";

    @Test
    public void backupJobAndCachePagesFollowTheirRules() throws Exception
    {
        Map<String, Object> jobPage = visible( JOB_PAGE );
        // The keys are compared as a list, so the order in which the help providers answer is
        // checked too.
        assertEquals( List.of( "taskplanner", "maintenance", "programming" ), new ArrayList<>( jobPage.keySet() ) );
        assertEquals( true, jobPage.get( "taskplanner" ) );
        assertEquals( true, visible( CACHE_PAGE ).get( "maintenance" ) );

        // without the configuration permission the backup job factory is not available, nor is the maintenance help
        System.setProperty( "standin.deny", "configuration" );
        // The property is cleared in finally, so a failed assertion cannot deny the permission to
        // the later tests.
        try
        {
            assertEquals( false, visible( JOB_PAGE ).get( "taskplanner" ) );
            // Only the backup job page needs the permission; the other task planner pages stay
            // visible.
            assertEquals( true, visible( "page=taskplanner.overview" ).get( "taskplanner" ) );
            assertEquals( false, visible( CACHE_PAGE ).get( "maintenance" ) );
        }
        finally
        {
            System.clearProperty( "standin.deny" );
        }

        // a host without the backup job factory and without cache extensions; the running one is put back at once
        Field instance = ServerPluginManager.class.getDeclaredField( "instance" );
        instance.setAccessible( true );
        Object running = instance.get( null );
        // The results are kept in locals and asserted only after the running manager is back in
        // the field, so a failing assertion cannot leave the new manager in place.
        Object jobPageShown;
        Object cachePageShown;
        Object otherCachePageShown;
        try
        {
            new ServerPluginManager();
            jobPageShown = visible( JOB_PAGE ).get( "taskplanner" );
            cachePageShown = visible( CACHE_PAGE ).get( "maintenance" );
            // Without parent=maintenance the cache page stays visible, even with no cache
            // extensions.
            otherCachePageShown = visible( "page=cache" ).get( "maintenance" );
        }
        finally
        {
            instance.set( null, running );
        }
        assertEquals( false, jobPageShown );
        assertEquals( false, cachePageShown );
        assertEquals( true, otherCachePageShown );
    }

    /**
     * @param query the query of the help route
     * @return whether each help provider shows the page
     */
    @SuppressWarnings( "unchecked" )
    private static Map<String, Object> visible( String query )
    {
        HttpResponse<String> response = TestServer.get( "/help?" + query );
        assertEquals( 200, response.statusCode(), response.body() );
        return new Json().fromJson( response.body(), Map.class );
    }
}
