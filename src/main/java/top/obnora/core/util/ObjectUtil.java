/*
 * Tells whether a reference is null; it never throws on any input.
 */
package top.obnora.core.util;

public final class ObjectUtil {
    private ObjectUtil() {
    }

    public static boolean isNull(Object value) {
        return value == null;
    }
}
