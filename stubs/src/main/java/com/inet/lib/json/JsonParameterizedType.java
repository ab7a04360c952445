// Stand-in for the host server's class com.inet.lib.json.JsonParameterizedType (the real server is not part of this project).
package com.inet.lib.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * A generic type given by its raw type and type arguments, e.g. {@code ArrayList<String>}.
 */
public class JsonParameterizedType implements ParameterizedType
{
    private final Class<?> raw;

    private final Type[]   args;

    /**
     * @param raw the raw type
     * @param args the type arguments
     */
    public JsonParameterizedType( Class<?> raw, Type[] args )
    {
        this.raw = raw;
        this.args = args.clone();
    }

    @Override
    public Type[] getActualTypeArguments()
    {
        return args.clone();
    }

    @Override
    public Type getRawType()
    {
        return raw;
    }

    @Override
    public Type getOwnerType()
    {
        return null;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof ParameterizedType) )
        {
            return false;
        }
        ParameterizedType other = (ParameterizedType)obj;
        return raw.equals( other.getRawType() ) && other.getOwnerType() == null && Arrays.equals( args, other.getActualTypeArguments() );
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode( args ) ^ raw.hashCode();
    }

    @Override
    public String toString()
    {
        return raw.getTypeName() + Arrays.toString( args ).replace( '[', '<' ).replace( ']', '>' );
    }
}
