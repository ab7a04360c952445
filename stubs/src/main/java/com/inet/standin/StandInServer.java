// Part of the stand-in host server (the real server is not part of this project): its start; no host class of this name exists.
package com.inet.standin;

import com.inet.config.ConfigurationManager;
import com.inet.file.CombinedFileDescription;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProvider;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobRunner;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.StringTextResult;
import com.inet.usersandgroups.api.ui.filter.DeactivatedUsersFilter;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The start of the stand-in host: it does the host's part for the maintenance plugin and serves it over HTTP on
 * 127.0.0.1.
 * <p>
 * Settings (system properties): {@code standin.datadir} (default {@code ./data}), {@code standin.port}
 * (default 8080), {@code standin.users}, {@code standin.plugin}, {@code standin.deny}, {@code standin.loop}.
 * <p>
 * Routes:
 * <ul>
 * <li>{@code <path>/*} for each registered PluginServlet that is an AngularApplicationServlet (service methods and
 * pages, see that class). The IModule of the same path is checked first: its permission (403) and, when it is
 * blockable by veto, the registered VetoPower instances (503 with the veto message).</li>
 * <li>{@code /api/<extension>/...}: the registered WebAPIExtension of that name, see WebAPIExtension.dispatch.</li>
 * <li>{@code /taskplanner/...}: {@code GET info?factory=job.backup} the job type's JobInfo;
 * {@code POST run?factory=job.backup[&id=runId]} with a JSON object of job properties (an inner object
 * {@code "condition"} holds the condition properties) runs the job now and answers the run as JSON (status, error,
 * condition result, summary, results; 404 unknown factory, 400 invalid settings, 403 unavailable);
 * {@code GET status?id=}, {@code POST stop?id=}; {@code GET result?id=&index=} downloads a result (file or text).</li>
 * <li>{@code GET /help?page=<key>[&parent=<key>]}: for each active help provider (by name, as JSON) whether it shows
 * that page to the current user.</li>
 * <li>{@code /<fileName>}: the registered CombinedFileDescription files of that name, in priority order;
 * {@code /} redirects to the first module.</li>
 * </ul>
 */
public class StandInServer
{
    private static final String DEFAULT_PLUGIN = "com.inet.maintenance.InetMaintenanceServerPlugin";

    private final Server        server;

    private StandInServer( Server server )
    {
        this.server = server;
    }

    /**
     * Starts the stand-in host with the settings of the system properties and runs until the JVM ends (Ctrl-C).
     *
     * @param args not used
     * @throws Exception if the start fails
     */
    public static void main( String[] args ) throws Exception
    {
        Path dataDir = Path.of( System.getProperty( "standin.datadir", "./data" ) );
        int port = Integer.getInteger( "standin.port", 8080 );
        StandInServer standIn = start( dataDir, port );
        Runtime.getRuntime().addShutdownHook( new Thread( standIn::stop ) );
        System.out.println( "Stand-in server started: http://127.0.0.1:" + standIn.getPort() + "/maintenance/ (data folder " + dataDir.toAbsolutePath() + ")" );
        standIn.server.join();
    }

    /**
     * Makes the configuration, persistence and user store for the data folder, loads the plugin (registerHelp,
     * registerExtension, init) and serves it.
     *
     * @param dataDir the data folder
     * @param port the port on 127.0.0.1, 0 for a free port
     * @return the running server
     * @throws Exception if the start fails
     */
    public static StandInServer start( Path dataDir, int port ) throws Exception
    {
        Files.createDirectories( dataDir );
        ConfigurationManager.init( dataDir );
        Persistence.reset();
        UserManager.init( usersFile() );
        ServerPluginManager spm = new ServerPluginManager();
        spm.register( UserOrGroupFilter.class, new DeactivatedUsersFilter() );

        String pluginClass = System.getProperty( "standin.plugin", DEFAULT_PLUGIN );
        ServerPlugin plugin = (ServerPlugin)Class.forName( pluginClass ).getDeclaredConstructor().newInstance();
        HelpRegistry helpRegistry = new HelpRegistry();
        plugin.registerHelp( helpRegistry );
        plugin.registerExtension( spm );
        plugin.init( spm );

        Server server = new Server();
        ServerConnector connector = new ServerConnector( server );
        connector.setHost( "127.0.0.1" );
        connector.setPort( port );
        server.addConnector( connector );

        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( "/" );
        String tempDir = System.getProperty( "java.io.tmpdir" );
        for( PluginServlet pluginServlet : spm.get( PluginServlet.class ) )
        {
            if( !(pluginServlet instanceof AngularApplicationServlet) )
            {
                System.err.println( "Stand-in server: not served (no module servlet): " + pluginServlet.getClass().getName() );
                continue;
            }
            AngularApplicationServlet angular = (AngularApplicationServlet)pluginServlet;
            ServletHolder holder = new ServletHolder( new ModuleServlet( angular, spm ) );
            holder.getRegistration().setMultipartConfig( new MultipartConfigElement( tempDir, -1, -1, 1024 * 1024 ) );
            String spec = angular.getPathSpec();
            context.addServlet( holder, spec.endsWith( "/*" ) ? spec : spec + "/*" );
        }
        context.addServlet( new ServletHolder( new ApiServlet( spm ) ), "/api/*" );
        context.addServlet( new ServletHolder( new TaskPlannerServlet( spm ) ), "/taskplanner/*" );
        context.addServlet( new ServletHolder( new HelpServlet( helpRegistry ) ), "/help" );
        context.addServlet( new ServletHolder( new FileServlet( spm ) ), "/" );
        server.setHandler( context );
        server.start();
        return new StandInServer( server );
    }

    /**
     * @return the port the server listens on
     */
    public int getPort()
    {
        return ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Stops serving.
     */
    public void stop()
    {
        try
        {
            server.stop();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the file with the first user accounts: the setting standin.users, else a copy of the sample resource.
     */
    private static Path usersFile() throws IOException
    {
        String setting = System.getProperty( "standin.users" );
        if( setting != null && !setting.isEmpty() )
        {
            return Path.of( setting );
        }
        try( InputStream in = StandInServer.class.getResourceAsStream( "/com/inet/standin/sample-users.json" ) )
        {
            if( in == null )
            {
                throw new IllegalStateException( "Missing resource /com/inet/standin/sample-users.json" );
            }
            Path copy = Files.createTempFile( "standin-users", ".json" );
            copy.toFile().deleteOnExit();
            Files.copy( in, copy, StandardCopyOption.REPLACE_EXISTING );
            return copy;
        }
    }

    /**
     * Answers with a status and a plain text.
     */
    private static void sendText( HttpServletResponse resp, int status, String text ) throws IOException
    {
        resp.setStatus( status );
        resp.setContentType( "text/plain; charset=utf-8" );
        resp.getOutputStream().write( (text == null ? "" : text).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Answers 200 (or the given status) with a value as JSON.
     */
    private static void sendJson( HttpServletResponse resp, int status, Object value ) throws IOException
    {
        byte[] bytes = new Json().toJson( value ).getBytes( StandardCharsets.UTF_8 );
        resp.setStatus( status );
        resp.setContentType( "application/json; charset=utf-8" );
        resp.setContentLength( bytes.length );
        resp.getOutputStream().write( bytes );
    }

    /**
     * Serves an AngularApplicationServlet after the checks of its module.
     */
    private static class ModuleServlet extends HttpServlet
    {
        private final AngularApplicationServlet servlet;

        private final ServerPluginManager       spm;

        ModuleServlet( AngularApplicationServlet servlet, ServerPluginManager spm )
        {
            this.servlet = servlet;
            this.spm = spm;
        }

        @Override
        protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException
        {
            for( IModule module : spm.get( IModule.class ) )
            {
                if( !servlet.getPath().equals( module.getPath() ) )
                {
                    continue;
                }
                Permission permission = module.getRequiredPermission();
                if( permission != null && !SystemPermissionChecker.checkAccess( permission ) )
                {
                    sendText( resp, HttpServletResponse.SC_FORBIDDEN, "Forbidden" );
                    return;
                }
                if( module.blockableByVeto() )
                {
                    for( VetoPower veto : spm.get( VetoPower.class ) )
                    {
                        String message = veto.getVetoMessage();
                        if( message != null )
                        {
                            sendText( resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE, message );
                            return;
                        }
                    }
                }
            }
            servlet.service( req, resp );
        }
    }

    /**
     * Serves {@code /api/<extension>/...} by the registered WebAPIExtension of that name.
     */
    private static class ApiServlet extends HttpServlet
    {
        private final ServerPluginManager spm;

        ApiServlet( ServerPluginManager spm )
        {
            this.spm = spm;
        }

        @Override
        protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException
        {
            List<String> tokens = new ArrayList<>();
            String pathInfo = req.getPathInfo();
            if( pathInfo != null )
            {
                for( String token : pathInfo.split( "/" ) )
                {
                    if( !token.isEmpty() )
                    {
                        tokens.add( token );
                    }
                }
            }
            if( !tokens.isEmpty() )
            {
                for( WebAPIExtension extension : spm.get( WebAPIExtension.class ) )
                {
                    if( extension.getExtensionName().equals( tokens.get( 0 ) ) )
                    {
                        SessionStore.setRequest( req );
                        try
                        {
                            extension.dispatch( req, resp, tokens.subList( 1, tokens.size() ) );
                        }
                        finally
                        {
                            SessionStore.setRequest( null );
                        }
                        return;
                    }
                }
            }
            resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
        }
    }

    /**
     * The help route, see the class comment.
     */
    private static class HelpServlet extends HttpServlet
    {
        private final HelpRegistry helpRegistry;

        HelpServlet( HelpRegistry helpRegistry )
        {
            this.helpRegistry = helpRegistry;
        }

        @Override
        protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException
        {
            String page = req.getParameter( "page" );
            if( page == null )
            {
                sendText( resp, HttpServletResponse.SC_BAD_REQUEST, "Missing parameter page" );
                return;
            }
            String parent = req.getParameter( "parent" );
            HelpPage helpPage = new HelpPage( page, parent == null ? null : new HelpPage( parent, null ) );
            Map<String, Object> answer = new LinkedHashMap<>();
            for( HelpProvider provider : helpRegistry.getProviders() )
            {
                answer.put( provider.getName(), provider.isVisible( helpPage ) );
            }
            sendJson( resp, HttpServletResponse.SC_OK, answer );
        }
    }

    /**
     * The task-planner routes, see the class comment.
     */
    private static class TaskPlannerServlet extends HttpServlet
    {
        private final ServerPluginManager spm;

        TaskPlannerServlet( ServerPluginManager spm )
        {
            this.spm = spm;
        }

        @Override
        protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException
        {
            SessionStore.setRequest( req );
            try
            {
                String route = req.getPathInfo() == null ? "" : req.getPathInfo();
                String method = req.getMethod();
                if( "/info".equals( route ) && "GET".equals( method ) )
                {
                    info( req, resp );
                }
                else if( "/run".equals( route ) && "POST".equals( method ) )
                {
                    run( req, resp );
                }
                else if( "/status".equals( route ) && "GET".equals( method ) )
                {
                    JobRunner.Run run = JobRunner.get( String.valueOf( req.getParameter( "id" ) ) );
                    if( run == null )
                    {
                        sendText( resp, HttpServletResponse.SC_NOT_FOUND, "Unknown run" );
                        return;
                    }
                    sendJson( resp, HttpServletResponse.SC_OK, run.describe() );
                }
                else if( "/stop".equals( route ) && "POST".equals( method ) )
                {
                    Map<String, Object> answer = new LinkedHashMap<>();
                    answer.put( "stopped", JobRunner.stop( String.valueOf( req.getParameter( "id" ) ) ) );
                    sendJson( resp, HttpServletResponse.SC_OK, answer );
                }
                else if( "/result".equals( route ) && "GET".equals( method ) )
                {
                    result( req, resp );
                }
                else
                {
                    sendText( resp, HttpServletResponse.SC_NOT_FOUND, "Unknown task planner route" );
                }
            }
            finally
            {
                SessionStore.setRequest( null );
            }
        }

        private void info( HttpServletRequest req, HttpServletResponse resp ) throws IOException
        {
            String name = req.getParameter( "factory" );
            for( JobFactory<?> factory : spm.get( JobFactory.class ) )
            {
                if( factory.getExtensionName().equals( name ) )
                {
                    sendJson( resp, HttpServletResponse.SC_OK, factory.getInformation( null ) );
                    return;
                }
            }
            sendText( resp, HttpServletResponse.SC_NOT_FOUND, "No job factory registered for " + name );
        }

        @SuppressWarnings( "unchecked" )
        private void run( HttpServletRequest req, HttpServletResponse resp ) throws IOException
        {
            String body = new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
            Map<String, Object> values;
            try
            {
                values = body.isBlank() ? new LinkedHashMap<>() : new Json().fromJson( body, Map.class );
            }
            catch( RuntimeException e )
            {
                sendText( resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid JSON: " + e.getMessage() );
                return;
            }
            Map<String, String> properties = new LinkedHashMap<>();
            Map<String, String> condition = null;
            for( Map.Entry<String, Object> entry : values.entrySet() )
            {
                if( "condition".equals( entry.getKey() ) && entry.getValue() instanceof Map )
                {
                    condition = new LinkedHashMap<>();
                    for( Map.Entry<String, Object> conditionEntry : ((Map<String, Object>)entry.getValue()).entrySet() )
                    {
                        condition.put( conditionEntry.getKey(), asString( conditionEntry.getValue() ) );
                    }
                }
                else
                {
                    properties.put( entry.getKey(), asString( entry.getValue() ) );
                }
            }
            JobRunner.Run run;
            try
            {
                run = JobRunner.run( req.getParameter( "factory" ), properties, condition, req.getParameter( "id" ) );
            }
            catch( IllegalArgumentException e )
            {
                sendText( resp, HttpServletResponse.SC_NOT_FOUND, e.getMessage() );
                return;
            }
            int status;
            switch( run.getStatus() )
            {
                case INVALID:
                    status = HttpServletResponse.SC_BAD_REQUEST;
                    break;
                case UNAVAILABLE:
                    status = HttpServletResponse.SC_FORBIDDEN;
                    break;
                default:
                    status = HttpServletResponse.SC_OK;
            }
            sendJson( resp, status, run.describe() );
        }

        private static String asString( Object value )
        {
            return value == null || value instanceof String ? (String)value : new Json().toJson( value );
        }

        private void result( HttpServletRequest req, HttpServletResponse resp ) throws IOException
        {
            JobRunner.Run run = JobRunner.get( String.valueOf( req.getParameter( "id" ) ) );
            int index;
            try
            {
                index = Integer.parseInt( String.valueOf( req.getParameter( "index" ) ) );
            }
            catch( NumberFormatException e )
            {
                index = -1;
            }
            if( run == null || index < 0 || index >= run.getResults().size() )
            {
                sendText( resp, HttpServletResponse.SC_NOT_FOUND, "Unknown result" );
                return;
            }
            Result result = run.getResults().get( index );
            if( result instanceof FileResult )
            {
                FileResult file = (FileResult)result;
                try( InputStream in = file.getFileContent() )
                {
                    resp.setContentType( file.getFileContentType() );
                    resp.setHeader( "Content-Disposition", "attachment; filename=\"" + file.getFileName().replace( "\"", "" ) + "\"" );
                    long size = file.getFileSize();
                    if( size >= 0 )
                    {
                        resp.setContentLengthLong( size );
                    }
                    in.transferTo( resp.getOutputStream() );
                }
                catch( Exception e )
                {
                    if( !resp.isCommitted() )
                    {
                        resp.reset();
                        sendText( resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf( e ) );
                    }
                }
            }
            else if( result instanceof StringTextResult )
            {
                StringTextResult text = (StringTextResult)result;
                resp.setContentType( text.getContentType() );
                resp.getOutputStream().write( text.getText().getBytes( StandardCharsets.UTF_8 ) );
            }
            else
            {
                sendText( resp, HttpServletResponse.SC_NOT_FOUND, "Result has no content" );
            }
        }
    }

    /**
     * Serves the registered combined files by name; {@code /} redirects to the first module.
     */
    private static class FileServlet extends HttpServlet
    {
        private final ServerPluginManager spm;

        FileServlet( ServerPluginManager spm )
        {
            this.spm = spm;
        }

        @Override
        protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException
        {
            String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
            if( path.isEmpty() || "/".equals( path ) )
            {
                for( IModule module : spm.get( IModule.class ) )
                {
                    resp.sendRedirect( module.getPath() + "/" );
                    return;
                }
                resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
                return;
            }
            String fileName = path.substring( 1 );
            List<CombinedFileDescription> files = new ArrayList<>();
            for( CombinedFileDescription description : spm.get( CombinedFileDescription.class ) )
            {
                if( description.getFileName().equals( fileName ) )
                {
                    files.add( description );
                }
            }
            if( files.isEmpty() )
            {
                resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
                return;
            }
            files.sort( Comparator.comparingInt( CombinedFileDescription::getPriority ) );
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            for( CombinedFileDescription description : files )
            {
                content.write( description.getFile().getContent() );
            }
            resp.setContentType( files.get( 0 ).getFile().getContentType() );
            resp.setContentLength( content.size() );
            OutputStream out = resp.getOutputStream();
            content.writeTo( out );
        }
    }
}
