/*
 * Starts the program once through TestServer and checks, by count and by key, what the plugin has
 * registered with the ServerPluginManager. It then posts maintenance_init over HTTP and looks for
 * the five section ids in the answer. The second test also goes through TestServer, so it starts
 * the program itself and does not depend on the first test having run.
 */
package com.inet.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.inet.file.CombinedFileDescription;
import com.inet.http.PluginServlet;
import com.inet.maintenance.api.MaintenanceExtension;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.maintenance.server.loginmodification.api.LoginModificationTask;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.taskplanner.server.api.job.JobFactory;

/**
 * The plugin started in the stand-in host registers its parts and answers maintenance_init over HTTP.
 */
public class StartTest
{
    @Test
    public void pluginRegistersItsParts()
    {
        // Starting the program comes first, because the registrations read below only exist once
        // the plugin runs; repeated calls return the same program.
        TestServer.get();
        ServerPluginManager spm = ServerPluginManager.getInstance();
        assertEquals( 1, spm.get( IModule.class ).size() );
        List<PluginServlet> servlets = spm.get( PluginServlet.class );
        assertEquals( 1, servlets.size() );
        AngularApplicationServlet servlet = (AngularApplicationServlet)servlets.get( 0 );
        assertEquals( "/maintenance", servlet.getPath() );
        // The list of names serves as the failure message, so a changed count shows which service
        // methods were added or lost.
        assertEquals( 37, servlet.getServiceMethodNames().size(), servlet.getServiceMethodNames().toString() );
        assertEquals( "backup", spm.get( WebAPIExtension.class ).get( 0 ).getExtensionName() );
        assertEquals( "job.backup", spm.get( JobFactory.class ).get( 0 ).getExtensionName() );
        assertEquals( 5, spm.get( MaintenanceExtension.class ).size() );
        // Sorting the keys makes the check independent of the order in which the backup tasks were
        // registered.
        assertEquals( List.of( "general.backupsettings", "general.configuration", "general.usersettings" ), spm.get( BackupTask.class ).stream().map( BackupTask::getKey ).sorted().collect( Collectors.toList() ) );
        assertEquals( 2, spm.get( MaintenanceCacheExtension.class ).size() );
        assertEquals( 3, spm.get( LoginModificationTask.class ).size() );
        assertEquals( 3, spm.get( MaintenanceHandler.class ).size() );
        assertTrue( spm.get( CombinedFileDescription.class ).stream().anyMatch( d -> "maintenance.js".equals( d.getFileName() ) ) );
    }

    @Test
    public void initAnswersTheFiveSections()
    {
        // A null body makes TestServer send a POST without content.
        HttpResponse<String> response = TestServer.call( "maintenance_init", null );
        assertEquals( 200, response.statusCode(), response.body() );
        for( String id : List.of( "programdata", "cache", "backup", "usercleanup", "loginmodification" ) )
        {
            // The id is searched with its quotes, so it must appear as a whole JSON string and not
            // only as part of a longer word.
            assertTrue( response.body().contains( "\"" + id + "\"" ), id + " missing in " + response.body() );
        }
    }
}
