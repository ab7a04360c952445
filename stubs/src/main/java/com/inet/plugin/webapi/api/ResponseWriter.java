// Stand-in for the host server's class com.inet.plugin.webapi.api.ResponseWriter (the real server is not part of this project).
package com.inet.plugin.webapi.api;

import com.inet.lib.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the answers of WebAPI handlers: JSON (status 200, field based, a String becomes a JSON string) or 404.
 */
public class ResponseWriter
{
    private static final String JSON_TYPE = "application/json; charset=UTF-8";

    private ResponseWriter()
    {
    }

    /**
     * Answers 200 with the value as JSON.
     *
     * @param response the response
     * @param value the value
     * @throws IOException if writing fails
     */
    public static void json( jakarta.servlet.http.HttpServletResponse response, Object value ) throws IOException
    {
        byte[] bytes = new Json().toJson( value ).getBytes( StandardCharsets.UTF_8 );
        response.setStatus( 200 );
        response.setContentType( JSON_TYPE );
        response.setContentLength( bytes.length );
        response.getOutputStream().write( bytes );
    }

    /**
     * Answers 404 without a body.
     *
     * @param response the response
     * @throws IOException if writing fails
     */
    public static void notFound( jakarta.servlet.http.HttpServletResponse response ) throws IOException
    {
        response.setStatus( 404 );
    }

    /**
     * Answers 404 with the message as plain text.
     *
     * @param response the response
     * @param message the message, may be empty
     * @throws IOException if writing fails
     */
    public static void notFound( jakarta.servlet.http.HttpServletResponse response, String message ) throws IOException
    {
        response.setStatus( 404 );
        response.setContentType( "text/plain; charset=UTF-8" );
        response.getOutputStream().write( ( message == null ? "" : message ).getBytes( StandardCharsets.UTF_8 ) );
    }
}
