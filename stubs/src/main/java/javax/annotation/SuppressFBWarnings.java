// Stand-in for the annotation javax.annotation.SuppressFBWarnings that the plugin imports (no served jar has it under this name; the real server is not part of this project).
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Tells static analysis to skip the named warnings.
 */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings
{
    /**
     * @return the names of the suppressed warnings
     */
    String[] value() default {};

    /**
     * @return why the warnings are suppressed
     */
    String justification() default "";
}
