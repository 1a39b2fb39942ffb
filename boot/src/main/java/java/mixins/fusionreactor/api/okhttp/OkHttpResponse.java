package java.mixins.fusionreactor.api.okhttp;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Woven into okhttp3.Response (3.x and 4.x): its protocol, headers, content type and JSON body, which is
 * peeked, so the caller still reads all of it.
 */
@ClassMatcher(value = {"okhttp3/Response"},
        interfaceType = OkHttpResponse.IFRResponse.class)
public abstract class OkHttpResponse {
    public interface IFRResponse {
        /** The response's own code(). */
        int code();

        /** The okhttp3.Protocol, or null. */
        Object $fr$protocol();

        Set<String> $fr$headerNames();

        List<String> $fr$headerValues(String name);

        /** The first bytes of a JSON body, read without consuming it; null for other bodies. */
        byte[] $fr$getContent();

        /** The body's okhttp3.MediaType, or null. */
        Object $fr$getContentType();
    }

    /** The response's own headers(String). */
    public abstract List<String> headers(String name);

    @MixinMethod
    public Object $fr$protocol() {
        return MixinReflection.call(this, "protocol");
    }

    @MixinMethod
    @SuppressWarnings("unchecked")
    public Set<String> $fr$headerNames() {
        final Object names = MixinReflection.call(MixinReflection.call(this, "headers"), "names");
        return names instanceof Set ? (Set<String>) names : Collections.<String>emptySet();
    }

    @MixinMethod
    public List<String> $fr$headerValues(final String name) {
        return headers(name);
    }

    @MixinMethod
    public byte[] $fr$getContent() {
        final Object contentType = $fr$getContentType();
        if (contentType == null || !JsonDataTrackerUtils.isCorrectType(contentType.toString())) {
            return null;
        }
        final Object peeked = MixinReflection.call(this, "peekBody", new Class<?>[]{long.class}, OkHttpMixinUtils.PEEK_LIMIT);
        final Object bytes = MixinReflection.call(peeked, "bytes");
        return bytes instanceof byte[] ? (byte[]) bytes : null;
    }

    @MixinMethod
    public Object $fr$getContentType() {
        return MixinReflection.call(MixinReflection.call(this, "body"), "contentType");
    }
}
