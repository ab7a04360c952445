// Stand-in for the host server's class com.inet.taskplanner.server.api.error.ValidationException (the real server is not part of this project).
package com.inet.taskplanner.server.api.error;

/**
 * Thrown when the settings of a job are not valid.
 */
public class ValidationException extends Exception
{
    /**
     * Create the exception.
     *
     * @param message the message for the user
     */
    public ValidationException( String message )
    {
        super( message );
    }
}
