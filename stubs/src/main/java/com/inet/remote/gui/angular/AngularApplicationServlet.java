// Stand-in for the host server's class com.inet.remote.gui.angular.AngularApplicationServlet (the real server is not part of this project).
package com.inet.remote.gui.angular;

import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.standin.TypeArguments;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Servlet of a module page with its service methods. The stand-in host maps it at {@code <path>/*} and calls
 * {@link #service(HttpServletRequest, HttpServletResponse)}:
 * <ul>
 * <li>{@code <path>/<methodName>} calls the service method of that name. Type 1: the JSON body (none or empty: null;
 * multipart: null, the method reads the parts) is read into the method's INPUT type argument, the OUTPUT is answered
 * as JSON with 200 (null: empty body); a ClientMessageException answers 400 with its message as text. Type 2 (GET or
 * POST): the method gets the request and response with input null and writes the answer itself.</li>
 * <li>{@code <path>} redirects to {@code <path>/}; any other GET calls {@link #handleGet} with the path below
 * {@code <path>/} ("" for the page itself) and the request parameters.</li>
 * </ul>
 */
public class AngularApplicationServlet implements PluginServlet
{
    private final String                          path;

    private final Map<String, ServiceMethod<?, ?>> serviceMethods = new LinkedHashMap<>();

    /**
     * Create the servlet.
     *
     * @param relativePath the path below the server root, e.g. "/maintenance"
     */
    public AngularApplicationServlet( String relativePath )
    {
        this.path = relativePath;
    }

    /**
     * Adds a service method; a later method with the same name replaces an earlier one.
     *
     * @param method the method
     */
    public void addServiceMethod( ServiceMethod<?, ?> method )
    {
        serviceMethods.put( method.getMethodName(), method );
    }

    /**
     * @return the names of the service methods served, in the order they were added
     */
    public java.util.Set<String> getServiceMethodNames()
    {
        return serviceMethods.keySet();
    }

    /**
     * @return the path below the server root, e.g. "/maintenance"
     */
    public String getPath()
    {
        return path;
    }

    /**
     * @return the path, as {@link #getPath()}; the host serves the servlet at {@code <path>/*}
     */
    @Override
    public String getPathSpec()
    {
        return path;
    }

    @Override
    public void init( ServletConfig config )
    {
        // nothing to do
    }

    @Override
    public void destroy()
    {
        // nothing to do
    }

    /**
     * Serves a request below the servlet path, see the class comment.
     *
     * @param req the request
     * @param resp the response
     * @throws IOException if reading or writing fails
     */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        SessionStore.setRequest( req );
        try
        {
            String pathInfo = req.getPathInfo();
            if( pathInfo == null )
            {
                String query = req.getQueryString();
                resp.sendRedirect( req.getContextPath() + path + "/" + ( query == null ? "" : "?" + query ) );
                return;
            }
            String servicePath = pathInfo.substring( 1 );
            ServiceMethod<?, ?> method = serviceMethods.get( servicePath );
            if( method != null )
            {
                callServiceMethod( method, req, resp );
            }
            else if( "GET".equals( req.getMethod() ) )
            {
                HashMap<String, String> params = new HashMap<>();
                req.getParameterMap().forEach( ( key, values ) -> params.put( key, values.length > 0 ? values[0] : null ) );
                handleGet( req, resp, servicePath, params );
            }
            else
            {
                resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            }
        }
        finally
        {
            SessionStore.setRequest( null );
        }
    }

    /**
     * Answers a GET that is no service method call. The stand-in answers 404; module servlets override it.
     *
     * @param req the request
     * @param resp the response
     * @param servicePath the path below {@code <path>/}, "" for the page itself
     * @param params the first value of each request parameter
     * @throws IOException if writing fails
     */
    public void handleGet( HttpServletRequest req, HttpServletResponse resp, String servicePath, HashMap<String, String> params ) throws IOException
    {
        resp.sendError( HttpServletResponse.SC_NOT_FOUND );
    }

    /**
     * Calls a service method and writes its answer.
     */
    @SuppressWarnings( "unchecked" )
    private void callServiceMethod( ServiceMethod<?, ?> method, HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        ServiceMethod<Object, Object> call = (ServiceMethod<Object, Object>)method;
        try
        {
            if( method.getMethodType() == 2 )
            {
                call.invoke( req, resp, null );
                return;
            }
            Object input;
            try
            {
                input = readInput( method, req );
            }
            catch( RuntimeException e )
            {
                sendText( resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid JSON input: " + e.getMessage() );
                return;
            }
            Object output = call.invoke( req, resp, input );
            resp.setStatus( HttpServletResponse.SC_OK );
            if( output != null )
            {
                byte[] bytes = new Json().toJson( output ).getBytes( StandardCharsets.UTF_8 );
                resp.setContentType( "application/json; charset=utf-8" );
                resp.setContentLength( bytes.length );
                resp.getOutputStream().write( bytes );
            }
        }
        catch( AccessDeniedException e )
        {
            sendText( resp, HttpServletResponse.SC_FORBIDDEN, e.getMessage() );
        }
        catch( ClientMessageException e )
        {
            sendText( resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
        }
        catch( RuntimeException e )
        {
            e.printStackTrace();
            sendText( resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf( e ) );
        }
    }

    /**
     * Reads the JSON body into the INPUT type of the method; null for no body, a multipart body or INPUT Void. When
     * INPUT cannot be resolved (raw subclass), the body is read as plain JSON values (maps, lists, strings, numbers).
     */
    private static Object readInput( ServiceMethod<?, ?> method, HttpServletRequest req ) throws IOException
    {
        String contentType = req.getContentType();
        if( contentType != null && contentType.toLowerCase( Locale.ROOT ).startsWith( "multipart/" ) )
        {
            return null;
        }
        Type type = TypeArguments.resolve( method.getClass(), ServiceMethod.class, 0 );
        if( type == Void.class )
        {
            return null;
        }
        String body = new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        if( body.isBlank() )
        {
            return null;
        }
        return new Json().fromJson( body, type == null ? Object.class : type );
    }

    /**
     * Answers with a status and a plain text message, unless the answer has already been sent.
     */
    private static void sendText( HttpServletResponse resp, int status, String message ) throws IOException
    {
        if( resp.isCommitted() )
        {
            return;
        }
        resp.reset();
        resp.setStatus( status );
        resp.setContentType( "text/plain; charset=utf-8" );
        resp.getOutputStream().write( ( message == null ? "" : message ).getBytes( StandardCharsets.UTF_8 ) );
    }
}
