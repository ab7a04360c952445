// Part of the stand-in host server (the real server is not part of this project); no host class of this name exists.
package com.inet.standin;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the actual type argument that a class gives to a generic base class, following the chain of superclasses and
 * resolving type variables on the way (e.g. MaintenanceHandler&lt;INPUT,OUTPUT&gt; -&gt; ServiceMethod&lt;I,O&gt;).
 */
public final class TypeArguments
{
    private TypeArguments()
    {
    }

    /**
     * Returns the type argument at the given index that cls binds for the generic base class.
     *
     * @param cls the concrete class
     * @param base the generic base class
     * @param index the index of the type parameter of base
     * @return the type, or null when cls does not extend base or extends it (or a class between) raw
     */
    public static Type resolve( Class<?> cls, Class<?> base, int index )
    {
        Map<TypeVariable<?>, Type> bindings = new HashMap<>();
        Class<?> current = cls;
        while( current != null && current != base )
        {
            Type superType = current.getGenericSuperclass();
            if( superType instanceof ParameterizedType )
            {
                ParameterizedType parameterized = (ParameterizedType)superType;
                Class<?> raw = (Class<?>)parameterized.getRawType();
                TypeVariable<?>[] variables = raw.getTypeParameters();
                Type[] arguments = parameterized.getActualTypeArguments();
                Map<TypeVariable<?>, Type> next = new HashMap<>();
                for( int i = 0; i < variables.length; i++ )
                {
                    Type argument = arguments[i];
                    if( argument instanceof TypeVariable && bindings.containsKey( argument ) )
                    {
                        argument = bindings.get( argument );
                    }
                    next.put( variables[i], argument );
                }
                bindings = next;
                current = raw;
            }
            else
            {
                // a raw extends loses the bindings
                bindings = new HashMap<>();
                current = (Class<?>)superType;
            }
        }
        if( current == null )
        {
            return null;
        }
        Type result = bindings.get( base.getTypeParameters()[index] );
        return result instanceof TypeVariable ? null : result;
    }
}
