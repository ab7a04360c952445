// Stand-in for the host server's class com.inet.taskplanner.server.api.result.ResultFlavor (the real server is not part of this project).
package com.inet.taskplanner.server.api.result;

/**
 * Kinds of content of a result.
 */
public enum ResultFlavor
{
    /** a file, see FileResult */
    FILE,
    /** a text, see StringTextResult */
    TEXT
}
