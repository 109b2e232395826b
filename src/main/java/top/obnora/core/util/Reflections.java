package top.obnora.core.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.lang3.StringUtils;

/**
 * JavaBeans getters: getX, or isX for a primitive boolean.
 */
public final class Reflections {
    private Reflections() {
    }

    public static boolean isGetterMethod(Method method) {
        String name = method.getName();
        if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers())) {
            return false;
        }
        return name.startsWith("get") && name.length() > 3 && method.getReturnType() != void.class
                || name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class;
    }

    /**
     * E.g. getUserName gives userName, isActive gives active.
     */
    public static String extractPropertyName(Method method) {
        String name = method.getName();
        return StringUtils.uncapitalize(name.substring(name.startsWith("get") ? 3 : 2));
    }

    /**
     * The getter of a field declared in clazz: isX when the field is a primitive boolean, else getX.
     */
    public static Method getMethodByPropertyName(Class<?> clazz, String propertyName) throws NoSuchFieldException, NoSuchMethodException {
        String prefix = clazz.getDeclaredField(propertyName).getType() == boolean.class ? "is" : "get";
        return clazz.getMethod(prefix + StringUtils.capitalize(propertyName));
    }

    public static Object invokeGetter(Object target, String propertyName) {
        try {
            return getMethodByPropertyName(target.getClass(), propertyName).invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
