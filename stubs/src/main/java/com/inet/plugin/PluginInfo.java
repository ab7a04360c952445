// Stand-in for the host server's class com.inet.plugin.PluginInfo (the real server is not part of this project).
package com.inet.plugin;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a plugin class: its id, version and dependencies.
 */
@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo
{
    /** @return the plugin id */
    String id();

    /** @return the exported packages, separated by ';' */
    String packages() default "";

    /** @return the resource path of the icon */
    String icon() default "";

    /** @return the version */
    String version() default "";

    /** @return the required plugin ids, separated by ';' */
    String dependencies() default "";

    /** @return the optional plugin ids, separated by ';' */
    String optionalDependencies() default "";

    /** @return the group of the plugin */
    String group() default "";
}
