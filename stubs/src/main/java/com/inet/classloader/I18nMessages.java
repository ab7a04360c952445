// Stand-in for the host server's class com.inet.classloader.I18nMessages (the real server is not part of this project).
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

import com.inet.http.servlet.ClientLocale;

/**
 * Texts of one resource bundle, in the locale of the current thread ({@link ClientLocale}).
 */
public class I18nMessages
{
    private final String   bundleName;

    private final Class<?> loader;

    /**
     * Creates the messages of a bundle.
     * @param bundleName the base name of the bundle, e.g. "com.inet.maintenance.i18n.LanguageResources"
     * @param loader a class whose class loader finds the bundle
     */
    public I18nMessages( String bundleName, Class<?> loader )
    {
        this.bundleName = bundleName;
        this.loader = loader;
    }

    /**
     * Returns the text of a key; with arguments the text is a {@link MessageFormat} pattern.
     * @param key the key
     * @param args the arguments for the placeholders {0}, {1}, ...
     * @return the text, or the key itself when the bundle or the key is missing
     */
    public String getMsg( String key, Object... args )
    {
        String text;
        try
        {
            text = getBundle().getString( key );
        }
        catch( MissingResourceException e )
        {
            return key;
        }
        if( args == null || args.length == 0 )
        {
            // without arguments the text is used as it is, so apostrophes need no doubling there
            return text;
        }
        return new MessageFormat( text, ClientLocale.getThreadLocale() ).format( args );
    }

    /**
     * Returns every text of the bundle, sorted by key.
     * @return key to text; empty when the bundle is missing
     */
    public Map<String, String> getAllMessages()
    {
        Map<String, String> all = new TreeMap<>();
        ResourceBundle bundle;
        try
        {
            bundle = getBundle();
        }
        catch( MissingResourceException e )
        {
            return all;
        }
        for( String key : bundle.keySet() )
        {
            all.put( key, bundle.getString( key ) );
        }
        return all;
    }

    /**
     * Loads the bundle for the thread's locale; a missing locale falls back to the base bundle.
     */
    private ResourceBundle getBundle()
    {
        Locale locale = ClientLocale.getThreadLocale();
        return ResourceBundle.getBundle( bundleName, locale, loader.getClassLoader(),
                                         ResourceBundle.Control.getNoFallbackControl( ResourceBundle.Control.FORMAT_PROPERTIES ) );
    }
}
