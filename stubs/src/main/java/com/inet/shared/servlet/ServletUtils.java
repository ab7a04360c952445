// Stand-in for the host server's class com.inet.shared.servlet.ServletUtils (the real server is not part of this project).
package com.inet.shared.servlet;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Servlet helpers.
 */
public class ServletUtils
{
    /**
     * Sets the Content-Disposition header with the file name (plain ASCII and RFC 5987 UTF-8 forms).
     * @param response the response
     * @param fileName the file name for the client
     * @param inline true to show the file in the browser, false to download it as an attachment
     */
    public static void setContentDisposition( HttpServletResponse response, String fileName, boolean inline )
    {
        String ascii = fileName.replaceAll( "[^\\x20-\\x7E]", "_" ).replace( "\\", "_" ).replace( "\"", "_" );
        String encoded = URLEncoder.encode( fileName, StandardCharsets.UTF_8 ).replace( "+", "%20" );
        response.setHeader( "Content-Disposition",
                            (inline ? "inline" : "attachment") + "; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded );
    }
}
