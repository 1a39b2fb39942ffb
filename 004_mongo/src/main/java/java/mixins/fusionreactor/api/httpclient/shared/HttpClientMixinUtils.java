package java.mixins.fusionreactor.api.httpclient.shared;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

/**
 * What the HttpClient mixin bodies call. Boot classes can name no library type, so the library's own
 * getters are reached by name here; every failure answers null.
 */
public class HttpClientMixinUtils {

    /** The result of the public no-argument method {@code name} of {@code target}, or null. */
    public static Object call(final Object target, final String name) {
        if (target == null) {
            return null;
        }
        try {
            final Method method = target.getClass().getMethod(name);
            // public methods of package-private classes (HttpResponseProxy, ResponseEntityProxy)
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The result of the public method {@code name(String)} of {@code target}, or null. */
    public static Object call(final Object target, final String name, final String argument) {
        if (target == null) {
            return null;
        }
        try {
            final Method method = target.getClass().getMethod(name, String.class);
            method.setAccessible(true);
            return method.invoke(target, argument);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The value of the field {@code name} declared by the class of {@code target} or a superclass, or null. */
    public static Object field(final Object target, final String name) {
        if (target == null) {
            return null;
        }
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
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

    /**
     * The bytes of a Commons HttpClient 3 request entity: ByteArrayRequestEntity holds a byte[],
     * StringRequestEntity a String in its charset. Any other entity answers null.
     */
    public static byte[] requestEntityContent(final Object entity) {
        final Object content = call(entity, "getContent");
        if (content instanceof byte[]) {
            return (byte[]) content;
        }
        if (content instanceof String) {
            final Object charset = call(entity, "getCharset");
            try {
                return ((String) content).getBytes(charset instanceof String ? Charset.forName((String) charset) : Charset.forName("ISO-8859-1"));
            } catch (Throwable t) {
                return ((String) content).getBytes();
            }
        }
        return null;
    }

    /** Copies a stream to its end, then closes it. */
    public static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            in.close();
        }
    }
}
