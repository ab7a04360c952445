// Stand-in for the host server's class com.inet.lib.util.EncodingFunctions (the real server is not part of this project).
package com.inet.lib.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Encoding helpers.
 */
public class EncodingFunctions
{
    /**
     * Decodes the %XX escapes (UTF-8) of a URL path; a '+' stays a '+'.
     * @param path the encoded path
     * @return the decoded path
     */
    public static String decodeUrlPath( String path )
    {
        return URLDecoder.decode( path.replace( "+", "%2B" ), StandardCharsets.UTF_8 );
    }
}
