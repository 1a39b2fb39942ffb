package java.mixins.fusionreactor.api.okhttp;

import java.lang.reflect.Field;
import java.mixins.fusionreactor.api.MixinReflection;

/**
 * What the OkHttp mixin bodies call beyond {@link MixinReflection}: the peek limit, and setting a header
 * of an immutable request.
 */
public class OkHttpMixinUtils {
    /**
     * The most bytes of a response body that are peeked: enough for the characters the JSON tracker keeps
     * ({@code fr.json.tracking.length}, 4 bytes a character at most).
     */
    public static final long PEEK_LIMIT = 4L * Integer.getInteger("fr.json.tracking.length", 16384) + 4;

    /**
     * Sets a header of an immutable request in place, replacing any of that name: its headers field
     * (declared by okhttp3.Request in 3.x and 4.x) gets a copy of the headers with that one set.
     */
    public static void setHeader(final Object request, final String name, final String value) {
        final Object builder = MixinReflection.call(MixinReflection.call(request, "headers"), "newBuilder");
        final Object headers = MixinReflection.call(MixinReflection.call(builder, "set", new Class<?>[]{String.class, String.class}, name, value), "build");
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
