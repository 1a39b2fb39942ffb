package java.mixins.fusionreactor.api.httpclient.old;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.httpclient.shared.HttpClientMixinUtils;

/** The Commons HttpClient 3 client: the cookies of its HttpState. */
@ClassMatcher(value = {"org/apache/commons/httpclient/HttpClient"},
        interfaceType = HttpClient.IFRHttpClient.class)
public abstract class HttpClient {
    public interface IFRHttpClient {
        /** getState().getCookies() (Cookie[]), never null. */
        Object[] $fr$getCookies();
    }

    @MixinMethod
    public Object[] $fr$getCookies() {
        final Object cookies = HttpClientMixinUtils.call(HttpClientMixinUtils.call(this, "getState"), "getCookies");
        return cookies instanceof Object[] ? (Object[]) cookies : new Object[0];
    }
}
