package java.mixins.fusionreactor.api.okhttp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * What the OkHttp mixin bodies call. Boot classes can name no OkHttp type, so the library's own methods
 * are reached by name here; every failure answers null.
 */
public class OkHttpMixinUtils {
    /**
     * The most bytes of a response body that are peeked: enough for the characters the JSON tracker keeps
     * ({@code fr.json.tracking.length}, 4 bytes a character at most).
     */
    public static final long PEEK_LIMIT = 4L * Integer.getInteger("fr.json.tracking.length", 16384) + 4;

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
            // public methods of the package-private RealCall of 3.x
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Sets a header of an immutable request in place, replacing any of that name: its headers field
     * (declared by okhttp3.Request in 3.x and 4.x) gets a copy of the headers with that one set.
     */
    public static void setHeader(final Object request, final String name, final String value) {
        final Object builder = call(call(request, "headers"), "newBuilder");
        final Object headers = call(call(builder, "set", new Class<?>[]{String.class, String.class}, name, value), "build");
        if (headers == null) {
            return;
        }
        try {
            final Field field = request.getClass().getDeclaredField("headers");
            field.setAccessible(true);
            field.set(request, headers);
        } catch (Throwable t) {
            // the request goes out without the header
        }
    }
}
