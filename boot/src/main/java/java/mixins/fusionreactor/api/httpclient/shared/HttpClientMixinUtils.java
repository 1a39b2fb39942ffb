package java.mixins.fusionreactor.api.httpclient.shared;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.mixins.fusionreactor.api.MixinReflection;
import java.nio.charset.Charset;

/**
 * What the HttpClient mixin bodies call beyond {@link MixinReflection}: request and response body bytes.
 */
public class HttpClientMixinUtils {

    /**
     * The bytes of a Commons HttpClient 3 request entity: ByteArrayRequestEntity holds a byte[],
     * StringRequestEntity a String in its charset. Any other entity answers null.
     */
    public static byte[] requestEntityContent(final Object entity) {
        final Object content = MixinReflection.call(entity, "getContent");
        if (content instanceof byte[]) {
            return (byte[]) content;
        }
        if (content instanceof String) {
            final Object charset = MixinReflection.call(entity, "getCharset");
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
