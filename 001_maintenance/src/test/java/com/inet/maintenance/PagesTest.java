/*
 * Fetches the maintenance module from the test server and checks that everything is served: the
 * module page at two paths, every htmlPage named in the maintenance_init answer plus two more
 * pages, and the module script and theme styles. The htmlPage values are taken from the raw JSON
 * and mapped to server paths.
 */
package com.inet.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The module page with maintenance.js, the page of each section of maintenance_init and the files they load.
 */
public class PagesTest
{
    @Test
    public void modulePageAndEverySectionPageAreServed()
    {
        for( String path : List.of( "/maintenance/", "/maintenance/backup" ) )
        {
            HttpResponse<String> page = TestServer.get( path );
            assertEquals( 200, page.statusCode(), path );
            assertTrue( page.body().contains( "<script src=\"/maintenance.js\"" ) && page.body().contains( "id=\"maintenance-nav\"" ), page.body() );
        }
        // the page URL as the module script makes it: "weblib/" pages are combined files of the host
        List<String> pages = new ArrayList<>();
        // The pattern reads each htmlPage value from the raw answer text, so it only works while
        // the values hold no escaped quote.
        Matcher matcher = Pattern.compile( "\"htmlPage\":\"([^\"]+)\"" ).matcher( TestServer.call( "maintenance_init", null ).body() );
        while( matcher.find() )
        {
            String page = matcher.group( 1 );
            // weblib/x.html becomes /x.html, because "weblib".length() is 6 and the slash is kept.
            // Any other page, such as backup.html, becomes /maintenance/backup.html.
            pages.add( page.startsWith( "weblib/" ) ? page.substring( "weblib".length() ) : "/maintenance/" + page );
        }
        // Five section pages are expected before the two pages outside maintenance_init are added.
        assertEquals( 5, pages.size() );
        pages.add( "/multieditusers.html" );
        pages.add( "/indexsearchenginecache.html" );
        for( String path : pages )
        {
            HttpResponse<String> page = TestServer.get( path );
            assertEquals( 200, page.statusCode(), path );
            assertTrue( page.headers().firstValue( "Content-Type" ).orElse( "" ).startsWith( "text/html" ), path );
            // Each page must carry at least one data-msg attribute.
            assertTrue( page.body().contains( "data-msg=" ), path );
        }
        // A file name under a section that does not exist answers 404, unlike the section path
        // itself, which serves the module page.
        assertEquals( 404, TestServer.get( "/maintenance/backup/nothere.html" ).statusCode() );
    }

    @Test
    public void scriptAndStylesHoldEverySectionAndTheTexts()
    {
        HttpResponse<String> script = TestServer.get( "/maintenance.js" );
        assertEquals( 200, script.statusCode() );
        for( String id : List.of( "backup", "cache", "programdata", "usercleanup", "loginmodification" ) )
        {
            // Each section id must be registered in the script.
            assertTrue( script.body().contains( "maintenance.register( \"" + id + "\"" ), id );
        }
        assertTrue( script.body().contains( "var maintenanceFileChooser" ) && script.body().contains( "var maintenanceMultiEditUsers" ) );
        // the texts of both client bundles
        assertTrue( script.body().contains( "\"backup.jobs.download\":\"Download\"" ) );
        assertTrue( script.body().contains( "\"loginmodification.page.execute\":\"Execute\"" ) );
        HttpResponse<String> styles = TestServer.get( "/defaulttheme.css" );
        assertEquals( 200, styles.statusCode() );
        assertTrue( styles.body().contains( ".maintenance-panel" ) && styles.body().contains( ".loginmodification" ) );
    }
}
