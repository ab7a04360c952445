// Stand-in for the host server's class com.inet.plugin.webapi.api.handler.RequestHandler (the real server is not part of this project).
package com.inet.plugin.webapi.api.handler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the handler tree of a WebAPIExtension. It is reached by its path token; below it are named children
 * (by their path tokens) and at most one generic child, which takes any other token and converts it with
 * {@link WithCurrentPathToken#typeFor(String)}. See WebAPIExtension.dispatch for the walk.
 *
 * @param <I> the type of the request body (Void: none)
 * @param <O> the type of the answer; a non-null result is written as JSON by the host
 */
public abstract class RequestHandler<I, O>
{
    private final String                              pathToken;

    private final Map<String, RequestHandler<?, ?>>   children = new LinkedHashMap<>();

    private WithCurrentPathToken<?, ?, ?>              genericHandler;

    /**
     * Create a handler.
     *
     * @param pathToken the path token of a named handler, a placeholder name for a generic one
     */
    protected RequestHandler( String pathToken )
    {
        this.pathToken = pathToken;
    }

    /**
     * @return the path token
     */
    public String getPathToken()
    {
        return pathToken;
    }

    /**
     * Sets the child that takes any token that is no named child.
     *
     * @param handler the generic child
     */
    public void setGenericRequestHandler( WithCurrentPathToken<?, ?, ?> handler )
    {
        this.genericHandler = handler;
    }

    /**
     * @return the generic child, or null
     */
    public WithCurrentPathToken<?, ?, ?> getGenericRequestHandler()
    {
        return genericHandler;
    }

    /**
     * Adds a named child, reached by its path token.
     *
     * @param handler the child
     */
    public void registerRequestHandler( RequestHandler<?, ?> handler )
    {
        children.put( handler.getPathToken(), handler );
    }

    /**
     * @param token a path token
     * @return the named child for the token, or null
     */
    public RequestHandler<?, ?> getRequestHandler( String token )
    {
        return children.get( token );
    }

    /**
     * @return the key of the help page of this handler
     */
    public abstract String getHelpPageKey();

    /**
     * Answers a request for this handler.
     *
     * @param request the request
     * @param response the response
     * @param input the request body, or null
     * @param flag false for a real request
     * @return the answer to write as JSON, or null when the handler has written the answer itself
     * @throws IOException if writing fails
     */
    public abstract O handle( HttpServletRequest request, HttpServletResponse response, I input, boolean flag ) throws IOException;

    /**
     * A handler whose own path token is a value, converted with {@link #typeFor(String)}.
     *
     * @param <I> the type of the request body
     * @param <O> the type of the answer
     * @param <T> the type of the token value
     */
    public abstract static class WithCurrentPathToken<I, O, T> extends RequestHandler<I, O>
    {
        /**
         * Create a handler.
         *
         * @param pathToken a placeholder name
         */
        public WithCurrentPathToken( String pathToken )
        {
            super( pathToken );
        }

        /**
         * Converts a path token into the value.
         *
         * @param token the path token
         * @return the value
         * @throws IllegalArgumentException if the token is no valid value
         */
        public abstract T typeFor( String token );

        /**
         * Answers a request for this handler.
         *
         * @param request the request
         * @param response the response
         * @param input the request body, or null
         * @param currentToken the value of this handler's token
         * @param flag false for a real request
         * @return the answer to write as JSON, or null
         * @throws IOException if writing fails
         */
        public abstract O handle( HttpServletRequest request, HttpServletResponse response, I input, T currentToken, boolean flag ) throws IOException;

        /**
         * Answers without a token value.
         */
        @Override
        public O handle( HttpServletRequest request, HttpServletResponse response, I input, boolean flag ) throws IOException
        {
            return handle( request, response, input, null, flag );
        }
    }

    /**
     * A named handler that receives the value of the nearest generic handler above it (null at the root).
     *
     * @param <I> the type of the request body
     * @param <O> the type of the answer
     * @param <T> the type of the parent's token value
     */
    public abstract static class WithParentPathToken<I, O, T> extends RequestHandler<I, O>
    {
        /**
         * Create a handler.
         *
         * @param pathToken the path token
         */
        public WithParentPathToken( String pathToken )
        {
            super( pathToken );
        }

        /**
         * Answers a request for this handler.
         *
         * @param request the request
         * @param response the response
         * @param input the request body, or null
         * @param parentToken the value of the nearest generic handler above, or null
         * @param flag false for a real request
         * @return the answer to write as JSON, or null
         * @throws IOException if writing fails
         */
        public abstract O handle( HttpServletRequest request, HttpServletResponse response, I input, T parentToken, boolean flag ) throws IOException;

        /**
         * Answers without a parent value.
         */
        @Override
        public O handle( HttpServletRequest request, HttpServletResponse response, I input, boolean flag ) throws IOException
        {
            return handle( request, response, input, null, flag );
        }

        /**
         * Tells whether this handler writes the raw answer for the parent value itself. The stand-in does not ask.
         *
         * @param request the request
         * @param parentToken the parent value
         * @param subPath the remaining path tokens
         * @return null when the handler does not say
         */
        public Boolean coreServletHasToHandleRequest( HttpServletRequest request, T parentToken, List<String> subPath )
        {
            return null;
        }
    }
}
