package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.List;

/**
 * The clients HttpClientBuilder makes (4.3+) and their async twin: both keep the cookies in a private
 * field {@code cookieStore}.
 */
@ClassMatcher(value = {"org/apache/http/impl/client/InternalHttpClient",
        "org/apache/http/impl/nio/client/InternalHttpAsyncClient"},
        interfaceType = InternalHttpClient.IFRInternalHttpClient.class)
public abstract class InternalHttpClient {
    public interface IFRInternalHttpClient {
        /** cookieStore.getCookies(), or null. */
        List<Object> $fr$getCookies();
    }

    @SuppressWarnings("unchecked")
    @MixinMethod
    public List<Object> $fr$getCookies() {
        return (List<Object>) MixinReflection.call(MixinReflection.field(this, "cookieStore"), "getCookies");
    }
}
