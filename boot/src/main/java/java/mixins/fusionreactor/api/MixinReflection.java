package java.mixins.fusionreactor.api;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * What mixin bodies call to reach a library's own members: boot classes can name no library type, so
 * methods and fields are reached by name here; every failure answers null.
 */
public class MixinReflection {
    private static final Class<?>[] NONE = new Class<?>[0];

    /** The result of the public no-argument method {@code name} of {@code target}, or null. */
    public static Object call(final Object target, final String name) {
        return call(target, name, NONE);
    }

    /** The result of the public method {@code name(types)} of {@code target}, or null. */
    public static Object call(final Object target, final String name, final Class<?>[] types, final Object... args) {
        if (target == null) {
            return null;
        }
        try {
            final Method method = target.getClass().getMethod(name, types);
            // public methods of package-private classes (HttpResponseProxy, OkHttp 3's RealCall)
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The value of the field {@code name} declared by the class of {@code target} or a superclass, or null. */
    public static Object field(final Object target, final String name) {
        for (Class<?> type = target == null ? null : target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                final Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }
}
