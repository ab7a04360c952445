// Stand-in for the host server's class com.inet.remote.gui.angular.AngularContentService (the real server is not part of this project).
package com.inet.remote.gui.angular;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Serves the files of a module.
 * <p>
 * How the stand-in renders a module page ({@link #serveTemplate}):
 * <ul>
 * <li>the template html of the ModuleMetaData is read as UTF-8 (404 when it is missing);</li>
 * <li>the placeholder {@code {{name}}} is replaced by the HTML-escaped page name (setName) and {@code {{path}}} by
 * the module path, e.g. "/maintenance";</li>
 * <li>just before {@code </head>} (or at the start, when there is no such tag) it inserts
 * {@code <link rel="stylesheet" href="/defaulttheme.css">} and, for each addJsPath entry in order,
 * {@code <script src="/maintenance.js" defer></script>}: script paths are taken relative to the server root, where
 * the host serves the registered combined files; {@code defer} makes them run in order once the body is parsed;</li>
 * <li>the page is served at {@code <module path>/} (the host redirects {@code /maintenance} there), so relative links
 * in the page such as {@code backup/backup.html} or {@code maintenance_init} resolve below the module path.</li>
 * </ul>
 */
public class AngularContentService
{
    private AngularContentService()
    {
    }

    /**
     * Serves the bytes of a resource with a content type from its file extension; 404 when the resource is null.
     *
     * @param req the request
     * @param resp the response
     * @param resource the resource, or null
     * @param basePath the module path (not used by the stand-in)
     * @param flag not used by the stand-in
     * @throws IOException if reading or writing fails
     */
    public static void serveStaticContent( HttpServletRequest req, HttpServletResponse resp, URL resource, String basePath, boolean flag ) throws IOException
    {
        if( resource == null )
        {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        resp.setContentType( contentTypeOf( resource.getPath() ) );
        copy( resource, resp.getOutputStream() );
    }

    /**
     * Renders the module page from the template of the meta data, see the class comment.
     *
     * @param req the request
     * @param resp the response
     * @param arg not used by the stand-in (callers pass null)
     * @param meta the page data
     * @throws IOException if reading or writing fails
     */
    public static void serveTemplate( HttpServletRequest req, HttpServletResponse resp, Object arg, ModuleMetaData meta ) throws IOException
    {
        URL template = meta.getTemplateHtml();
        if( template == null )
        {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        String html;
        try( InputStream in = template.openStream() )
        {
            html = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
        html = html.replace( "{{name}}", escapeHtml( meta.getName() == null ? "" : meta.getName() ) );
        html = html.replace( "{{path}}", meta.getPath() == null ? "" : meta.getPath() );

        StringBuilder head = new StringBuilder();
        head.append( "<link rel=\"stylesheet\" href=\"/defaulttheme.css\">\n" );
        for( String js : meta.getJsPaths() )
        {
            String src = js.startsWith( "/" ) ? js : "/" + js;
            head.append( "<script src=\"" ).append( escapeHtml( src ) ).append( "\" defer></script>\n" );
        }
        int index = html.toLowerCase( Locale.ROOT ).indexOf( "</head>" );
        if( index < 0 )
        {
            index = 0;
        }
        html = html.substring( 0, index ) + head + html.substring( index );

        byte[] bytes = html.getBytes( StandardCharsets.UTF_8 );
        resp.setContentType( "text/html; charset=utf-8" );
        resp.setContentLength( bytes.length );
        resp.getOutputStream().write( bytes );
    }

    /**
     * Returns the content type for a file name from its extension.
     *
     * @param name the file name or path
     * @return the content type
     */
    static String contentTypeOf( String name )
    {
        String lower = name.toLowerCase( Locale.ROOT );
        int dot = lower.lastIndexOf( '.' );
        String ext = dot < 0 ? "" : lower.substring( dot + 1 );
        switch( ext )
        {
            case "html":
            case "htm":
                return "text/html; charset=utf-8";
            case "js":
                return "application/javascript; charset=utf-8";
            case "css":
                return "text/css; charset=utf-8";
            case "json":
                return "application/json; charset=utf-8";
            case "svg":
                return "image/svg+xml";
            case "txt":
                return "text/plain; charset=utf-8";
            default:
                String guessed = URLConnection.guessContentTypeFromName( lower );
                return guessed != null ? guessed : "application/octet-stream";
        }
    }

    private static void copy( URL resource, OutputStream out ) throws IOException
    {
        try( InputStream in = resource.openStream() )
        {
            in.transferTo( out );
        }
    }

    private static String escapeHtml( String text )
    {
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }
}
