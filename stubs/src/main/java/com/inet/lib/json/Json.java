// Stand-in for the host server's class com.inet.lib.json.Json (the real server is not part of this project).
package com.inet.lib.json;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.inet.id.GUID;

/**
 * JSON conversion by Gson: objects are written by their fields (without transient and static fields) in declaration
 * order, so the output is deterministic; enums by name; UUID and GUID as strings. Null values are left out, so a
 * field marked {@link com.inet.annotations.JsonExcludeNull} is left out when it is null as well.
 */
public class Json
{
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().registerTypeAdapter( GUID.class, new GuidAdapter().nullSafe() ).create();

    /**
     * Creates a converter.
     */
    public Json()
    {
        // all converters share one Gson
    }

    /**
     * @param json the JSON text
     * @param type the type to read
     * @param <T> the type
     * @return the value
     */
    public <T> T fromJson( String json, Class<T> type )
    {
        return GSON.fromJson( json, type );
    }

    /**
     * Reads a generic type, e.g. {@code fromJson(json, ArrayList.class, BackupDefinition.class)}.
     * @param json the JSON text
     * @param raw the raw type
     * @param typeArgs the type arguments of raw
     * @param <T> the result type
     * @return the value
     */
    @SuppressWarnings( "unchecked" )
    public <T> T fromJson( String json, Class<?> raw, Class<?>... typeArgs )
    {
        Type type = typeArgs.length == 0 ? raw : TypeToken.getParameterized( raw, typeArgs ).getType();
        return (T)GSON.fromJson( json, type );
    }

    /**
     * @param json the JSON text
     * @param type the type to read, e.g. a {@link JsonParameterizedType}
     * @param <T> the result type
     * @return the value
     */
    public <T> T fromJson( String json, Type type )
    {
        return GSON.fromJson( json, type );
    }

    /**
     * Reads from a reader, which stays open.
     * @param reader the JSON source
     * @param type the type to read
     * @param context a map of the host's conversion context; the stand-in does not use it
     * @return the value
     */
    public Object fromJson( Reader reader, Class<?> type, Map<?, ?> context )
    {
        return GSON.fromJson( reader, type );
    }

    /**
     * @param value the value
     * @return the JSON text
     */
    public String toJson( Object value )
    {
        return GSON.toJson( value );
    }

    /**
     * Writes the JSON text to a writer, which is not closed.
     * @param value the value
     * @param writer the target
     */
    public void toJson( Object value, Writer writer )
    {
        GSON.toJson( value, writer );
    }

    /** Writes a GUID as its string. */
    private static class GuidAdapter extends TypeAdapter<GUID>
    {
        @Override
        public void write( JsonWriter out, GUID value ) throws IOException
        {
            out.value( value.toString() );
        }

        @Override
        public GUID read( JsonReader in ) throws IOException
        {
            if( in.peek() == JsonToken.NULL )
            {
                in.nextNull();
                return null;
            }
            return GUID.valueOf( in.nextString() );
        }
    }
}
