// Stand-in for the host server's class com.inet.file.FileCombiner (the real server is not part of this project).
package com.inet.file;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.inet.classloader.I18nMessages;

/**
 * Combines several resources into one file that is served under one name.
 */
public class FileCombiner
{
    /**
     * A file made of class path resources and message bundles, in the order they were added.
     * <p>
     * A message bundle added with {@link #addMessages(I18nMessages)} becomes one script line that merges its texts
     * (key to text, in the locale of the request) into the global object {@code window.MSG}:
     * <pre>window.MSG = Object.assign(window.MSG||{}, {"key":"text",...});</pre>
     * The pages' scripts read their texts from {@code window.MSG}. The texts are the bundle's patterns as they are:
     * placeholders {0}, {1}, ... and doubled apostrophes ('') are left for the script to replace.
     */
    public static class CombinedFile
    {
        private final String       contentType;

        private final List<Object> parts = new ArrayList<>();

        /**
         * @param contentType the content type of the combined file, e.g. "text/css; charset=utf-8"
         */
        public CombinedFile( String contentType )
        {
            this.contentType = contentType;
        }

        /**
         * Adds a resource.
         * @param base the class the path is resolved against
         * @param resourcePath an absolute path ("/com/...") or a path relative to the package of base
         */
        public void add( Class<?> base, String resourcePath )
        {
            parts.add( new Resource( base, resourcePath ) );
        }

        /**
         * Adds the texts of a message bundle as a script line, see the class comment.
         * @param msgs the messages
         */
        public void addMessages( I18nMessages msgs )
        {
            parts.add( msgs );
        }

        /**
         * @return the content type
         */
        public String getContentType()
        {
            return contentType;
        }

        /**
         * Builds the content: every part in order, each followed by a line break.
         * @return the content in UTF-8
         * @throws IOException if a resource is missing or cannot be read
         */
        public byte[] getContent() throws IOException
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for( Object part : parts )
            {
                if( part instanceof Resource )
                {
                    Resource resource = (Resource)part;
                    URL url = resource.base.getResource( resource.path );
                    if( url == null )
                    {
                        throw new FileNotFoundException( "Missing resource " + resource.path + " of " + resource.base.getName() );
                    }
                    try( InputStream in = url.openStream() )
                    {
                        in.transferTo( out );
                    }
                }
                else
                {
                    Map<String, String> texts = ((I18nMessages)part).getAllMessages();
                    String line = "window.MSG = Object.assign(window.MSG||{}, " + new Gson().toJson( texts ) + ");";
                    out.write( line.getBytes( StandardCharsets.UTF_8 ) );
                }
                out.write( '\n' );
            }
            return out.toByteArray();
        }
    }

    /** A class path resource, resolved when the content is built. */
    private static class Resource
    {
        private final Class<?> base;

        private final String   path;

        private Resource( Class<?> base, String path )
        {
            this.base = base;
            this.path = path;
        }
    }
}
