// Stand-in for the host server's class com.inet.taskplanner.server.api.result.StringTextResult (the real server is not part of this project).
package com.inet.taskplanner.server.api.result;

import java.util.Collections;
import java.util.List;

/**
 * A result that is a text.
 */
public class StringTextResult implements Result
{
    private final String text;

    private final String contentType;

    /**
     * Create the result.
     *
     * @param text the text
     * @param contentType its content type, e.g. "text/plain; charset=utf-8"
     */
    public StringTextResult( String text, String contentType )
    {
        this.text = text;
        this.contentType = contentType;
    }

    @Override
    public List<ResultFlavor> getFlavors()
    {
        return Collections.singletonList( ResultFlavor.TEXT );
    }

    /**
     * @return the text
     */
    public String getText()
    {
        return text;
    }

    /**
     * @return the content type
     */
    public String getContentType()
    {
        return contentType;
    }
}
