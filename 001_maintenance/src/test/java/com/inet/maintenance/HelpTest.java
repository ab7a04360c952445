package com.inet.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProvider;
import com.inet.standin.HelpRegistry;

/**
 * J4: the help providers of registerHelp in the stand-in help container, with their visibility rules.
 */
public class HelpTest
{
    private static final HelpPage JOB_PAGE   = new HelpPage( "taskplanner.job.backup", null );

    private static final HelpPage CACHE_PAGE = new HelpPage( "cache", new HelpPage( "maintenance", null ) );

    @Test
    public void backupJobAndCachePagesFollowTheirRules() throws Exception
    {
        HelpRegistry help = TestServer.get().getHelpRegistry();
        assertEquals( List.of( "taskplanner", "maintenance", "programming" ), help.getProviders().stream().map( HelpProvider::getName ).collect( Collectors.toList() ) );
        HelpProvider taskPlanner = help.getProvider( "taskplanner" );
        HelpProvider maintenance = help.getProvider( "maintenance" );
        assertTrue( taskPlanner.isVisible( JOB_PAGE ) );
        assertTrue( maintenance.isVisible( CACHE_PAGE ) );

        // without the configuration permission the backup job factory is not available, nor is the maintenance help
        System.setProperty( "standin.deny", "configuration" );
        try
        {
            assertFalse( taskPlanner.isVisible( JOB_PAGE ) );
            assertTrue( taskPlanner.isVisible( new HelpPage( "taskplanner.overview", null ) ) );
            assertFalse( maintenance.isVisible( CACHE_PAGE ) );
        }
        finally
        {
            System.clearProperty( "standin.deny" );
        }

        // a host without the backup job factory and without cache extensions; the running one is put back at once
        Field instance = ServerPluginManager.class.getDeclaredField( "instance" );
        instance.setAccessible( true );
        Object running = instance.get( null );
        boolean jobPage;
        boolean cachePage;
        boolean otherCachePage;
        try
        {
            new ServerPluginManager();
            jobPage = taskPlanner.isVisible( JOB_PAGE );
            cachePage = maintenance.isVisible( CACHE_PAGE );
            otherCachePage = maintenance.isVisible( new HelpPage( "cache", null ) );
        }
        finally
        {
            instance.set( null, running );
        }
        assertFalse( jobPage );
        assertFalse( cachePage );
        assertTrue( otherCachePage );
    }
}
