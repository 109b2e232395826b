package top.obnora.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a form property to a table column. An empty name means the property name in snake case; a
 * nullable column is written even when its value is null or an empty Option.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Column {
    String name() default "";

    boolean nullable() default false;
}
