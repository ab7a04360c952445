// Stand-in for the annotation javax.annotation.Nonnull (the jsr305 one lacks TYPE_USE; the real server is not part of this project).
package javax.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a value that is never null.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
@Target( { ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE } )
public @interface Nonnull
{
}
