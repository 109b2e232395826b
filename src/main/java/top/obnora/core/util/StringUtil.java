/*
 * String helpers for building names and SQL text; the emptiness checks treat null and "" alike, as
 * Commons Lang does.
 */
package top.obnora.core.util;

import org.apache.commons.lang3.StringUtils;

public final class StringUtil {
    private StringUtil() {
    }

    public static String join(String... values) {
        return String.join("", values);
    }

    /**
     * E.g. userName gives user_name.
     */
    public static String camelToUnderline(String value) {
        // An underscore goes only between a lowercase letter or digit and a capital, so user2Name
        // gives user2_name but URLValue gives urlvalue.
        return value.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    public static boolean isEmpty(String value) {
        return StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return StringUtils.isNotEmpty(value);
    }
}
