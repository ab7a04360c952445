// Stand-in for the host server's class com.inet.plugin.webapi.api.WebAPIExtension (the real server is not part of this project).
package com.inet.plugin.webapi.api;

import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.plugin.webapi.api.handler.RequestHandler.WithCurrentPathToken;
import com.inet.plugin.webapi.api.handler.RequestHandler.WithParentPathToken;
import com.inet.standin.TypeArguments;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A REST extension served below {@code /api/<extensionName>/}. Subclasses register their root handlers in the
 * constructor; the stand-in host calls {@link #dispatch(HttpServletRequest, HttpServletResponse, List)}.
 */
public abstract class WebAPIExtension
{
    private final Map<String, RequestHandler<?, ?>> handlers = new LinkedHashMap<>();

    /**
     * Adds a root handler, reached by its path token.
     *
     * @param handler the handler
     */
    protected void registerRequestHandler( RequestHandler<?, ?> handler )
    {
        handlers.put( handler.getPathToken(), handler );
    }

    /**
     * @return the name, the first path token below {@code /api/}
     */
    public abstract String getExtensionName();

    /**
     * @param request the request, may be null
     * @param pathTokens the path tokens below the extension name, may be null
     * @return the permission needed for the request, or null for none
     */
    public abstract Permission getRequiredPermission( HttpServletRequest request, List<String> pathTokens );

    /**
     * @return the key of the help page
     */
    public abstract String getHelpPageKey();

    /**
     * @return the icon, or null
     */
    public abstract URL getIconURL();

    /**
     * @return the display name
     */
    public abstract String extensionDisplayName();

    /**
     * @return the description
     */
    public abstract String extensionDescription();

    /**
     * Answers a request below {@code /api/<extensionName>/}: checks the required permission (403), walks the handler
     * tree by the tokens (a named child first, else the generic child through typeFor; a token that fits nothing or
     * a bad value answers 404), reads a JSON body when the handler's INPUT is not Void, calls handle with flag false
     * and writes a non-null result as JSON. A ClientMessageException answers 500 with its message.
     *
     * @param request the request
     * @param response the response
     * @param tokens the path tokens below the extension name
     * @throws IOException if reading or writing fails
     */
    @SuppressWarnings( "unchecked" )
    public void dispatch( HttpServletRequest request, HttpServletResponse response, List<String> tokens ) throws IOException
    {
        Permission permission = getRequiredPermission( request, tokens );
        if( permission != null && !SystemPermissionChecker.checkAccess( permission ) )
        {
            sendText( response, HttpServletResponse.SC_FORBIDDEN, "Forbidden" );
            return;
        }
        RequestHandler<?, ?> node = null;
        Object value = null;
        for( String token : tokens )
        {
            RequestHandler<?, ?> next = node == null ? handlers.get( token ) : node.getRequestHandler( token );
            if( next == null && node != null && node.getGenericRequestHandler() != null )
            {
                WithCurrentPathToken<?, ?, ?> generic = node.getGenericRequestHandler();
                try
                {
                    value = generic.typeFor( token );
                }
                catch( IllegalArgumentException e )
                {
                    value = null;
                }
                if( value == null )
                {
                    response.setStatus( HttpServletResponse.SC_NOT_FOUND );
                    return;
                }
                next = generic;
            }
            if( next == null )
            {
                response.setStatus( HttpServletResponse.SC_NOT_FOUND );
                return;
            }
            node = next;
        }
        if( node == null )
        {
            response.setStatus( HttpServletResponse.SC_NOT_FOUND );
            return;
        }

        try
        {
            Object input;
            try
            {
                input = readInput( node, request );
            }
            catch( RuntimeException e )
            {
                sendText( response, HttpServletResponse.SC_BAD_REQUEST, "Invalid JSON input: " + e.getMessage() );
                return;
            }
            Object output;
            if( node instanceof WithCurrentPathToken )
            {
                output = ((WithCurrentPathToken<Object, Object, Object>)node).handle( request, response, input, value, false );
            }
            else if( node instanceof WithParentPathToken )
            {
                output = ((WithParentPathToken<Object, Object, Object>)node).handle( request, response, input, value, false );
            }
            else
            {
                output = ((RequestHandler<Object, Object>)node).handle( request, response, input, false );
            }
            if( output != null )
            {
                ResponseWriter.json( response, output );
            }
        }
        catch( AccessDeniedException e )
        {
            sendText( response, HttpServletResponse.SC_FORBIDDEN, e.getMessage() );
        }
        catch( ClientMessageException e )
        {
            sendText( response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage() );
        }
        catch( RuntimeException e )
        {
            e.printStackTrace();
            sendText( response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf( e ) );
        }
    }

    /**
     * Reads the JSON body into the INPUT type of the handler; null for INPUT Void or no body.
     */
    private static Object readInput( RequestHandler<?, ?> handler, HttpServletRequest request ) throws IOException
    {
        Type type = TypeArguments.resolve( handler.getClass(), RequestHandler.class, 0 );
        if( type == Void.class )
        {
            return null;
        }
        String body = new String( request.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        if( body.isBlank() )
        {
            return null;
        }
        return new Json().fromJson( body, type == null ? Object.class : type );
    }

    /**
     * Answers with a status and a plain text message, unless the answer has already been sent.
     */
    private static void sendText( HttpServletResponse response, int status, String message ) throws IOException
    {
        if( response.isCommitted() )
        {
            return;
        }
        response.reset();
        response.setStatus( status );
        response.setContentType( "text/plain; charset=UTF-8" );
        response.getOutputStream().write( ( message == null ? "" : message ).getBytes( StandardCharsets.UTF_8 ) );
    }
}
