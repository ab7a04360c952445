// Stand-in for the host server's class com.inet.remote.gui.angular.ServiceMethod (the real server is not part of this project).
package com.inet.remote.gui.angular;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * A service method of an AngularApplicationServlet, reachable at {@code <servlet path>/<methodName>}.
 * Type 1: the JSON body of the request is read into INPUT (the class's type argument) and the returned OUTPUT is
 * answered as JSON. Type 2: the method gets the request and response (input null) and writes the answer itself.
 *
 * @param <I> the input type
 * @param <O> the output type
 */
public abstract class ServiceMethod<I, O>
{
    /**
     * Create a new service method.
     */
    public ServiceMethod()
    {
    }

    /**
     * @return the name under which the method is called
     */
    public abstract String getMethodName();

    /**
     * @return 1 for a JSON call, 2 for a call that writes the answer itself
     */
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Runs the method. The stand-in calls this form; subclasses override it.
     *
     * @param request the request
     * @param response the response
     * @param input the input read from the body, or null
     * @return the output, or null
     * @throws IOException if writing fails
     */
    public O invoke( HttpServletRequest request, HttpServletResponse response, I input ) throws IOException
    {
        throw new UnsupportedOperationException( getMethodName() + " has no jakarta invoke" );
    }
}
