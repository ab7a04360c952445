package com.inet.maintenance.server.data;

import com.inet.annotations.JsonData;

/**
 * The response data of a path validation
 * 
 */
@JsonData
public class ValidatePathResponseData
{

    public static enum PathStatus
    {
        /**
         * UNKNOWN has no comment, so nothing is documented about when it is passed.
         */
        UNKNOWN,
        /**
         * Passed when the folder is empty.
         */
        EMPTY,
        /**
         * Passed when the folder isn't empty.
         */
        FULL,
        /**
         * Passed when the path can't be used.
         */
        INVALID
    }

    private PathStatus type;

    /**
     * The constructor for the response class
     * 
     * @param type states if the selected path is {@link PathStatus#INVALID} or possible to use
     */
    public ValidatePathResponseData( PathStatus type )
    {
        this.type = type;
    }

    /**
     * @return returns if the path tested is valid
     */
    public PathStatus getType()
    {
        return type;
    }
}
