// Stand-in for the host server's class com.inet.http.PluginServlet (the real server is not part of this project).
package com.inet.http;

import java.io.IOException;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A servlet that a plugin registers; the host serves it at its path.
 */
public interface PluginServlet
{
    /**
     * @return the path the servlet is served at, e.g. "/maintenance"
     */
    String getPathSpec();

    /**
     * Called once before the first request.
     * @param config the servlet configuration
     * @throws ServletException if the servlet cannot start
     */
    void init( ServletConfig config ) throws ServletException;

    /**
     * Called once when the servlet is taken out of service.
     */
    void destroy();

    /**
     * Answers a request.
     * @param req the request
     * @param resp the response
     * @throws ServletException on a servlet error
     * @throws IOException on an I/O error
     */
    void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException;
}
