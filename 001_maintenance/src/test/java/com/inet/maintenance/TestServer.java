package com.inet.maintenance;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import com.inet.config.internal.NodeRestarter;
import com.inet.standin.StandInServer;

/**
 * The program as a user runs it, started once per test JVM: the stand-in host with the plugin on a free port and a
 * temporary data folder. A restart that the plugin requests is counted instead of ending the JVM.
 */
public class TestServer
{
    /** How often the plugin requested a restart. */
    public static final AtomicInteger RESTARTS = new AtomicInteger();

    private static StandInServer      server;

    private static Path               dataDir;

    private static final HttpClient   CLIENT   = HttpClient.newHttpClient();

    /**
     * Starts the program unless it runs already.
     * @return the running program
     */
    public static synchronized StandInServer get()
    {
        // Together with synchronized this gives one program per JVM, even when test classes call
        // it from several threads.
        if( server == null )
        {
            try
            {
                // The action is set before the start, so a restart requested during the start is
                // also counted and does not use the default action.
                NodeRestarter.setRestartAction( RESTARTS::incrementAndGet );
                dataDir = Files.createTempDirectory( "maintenance-test" );
                // Port 0 lets the system choose a free port, and uri() reads the port actually
                // used from the server.
                server = StandInServer.start( dataDir, 0 );
            }
            catch( Exception e )
            {
                // If the start fails, server stays null, so the next call tries to start again.
                throw new IllegalStateException( e );
            }
        }
        return server;
    }

    /**
     * @return the data folder of the running program
     */
    public static Path dataDir()
    {
        get();
        // The folder is set together with the server, so get() must run first.
        return dataDir;
    }

    /**
     * Calls a service method of the module with a JSON body.
     * @param method the method name
     * @param json the body, or null for none
     * @return the response
     */
    public static HttpResponse<String> call( String method, String json )
    {
        // The Content-Type header is sent even when there is no body.
        return send( HttpRequest.newBuilder( uri( "/maintenance/" + method ) ).POST( json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( json ) ).header( "Content-Type", "application/json" ).build() );
    }

    /**
     * Sends a GET.
     * @param path the path below the server root
     * @return the response
     */
    public static HttpResponse<String> get( String path )
    {
        return send( HttpRequest.newBuilder( uri( path ) ).GET().build() );
    }

    /**
     * @param path the path below the server root
     * @return the full URI
     */
    public static URI uri( String path )
    {
        // Calling get() here means that building any URI starts the program if needed.
        return URI.create( "http://127.0.0.1:" + get().getPort() + path );
    }

    private static HttpResponse<String> send( HttpRequest request )
    {
        try
        {
            return CLIENT.send( request, HttpResponse.BodyHandlers.ofString() );
        }
        catch( IOException | InterruptedException e )
        {
            // A failed send becomes unchecked, so a test fails with the cause and needs no throws
            // clause.
            throw new IllegalStateException( e );
        }
    }
}
