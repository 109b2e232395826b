package top.obnora.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Marks a getter of a search form as a condition. An empty name means the property name in snake
 * case; alias is the table alias written before the column.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface QueryColumn {
    String alias() default "";

    String name() default "";

    Method method() default Method.EQUAL;

    @Getter
    @RequiredArgsConstructor
    enum Method {
        EQUAL("="),
        LIKE("LIKE"),
        PREFIX_LIKE("LIKE"),
        SUFFIX_LIKE("LIKE");

        /**
         * The SQL operator written into the clause.
         */
        private final String text;
    }
}
