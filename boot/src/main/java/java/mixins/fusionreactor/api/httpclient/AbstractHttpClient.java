/*
 * Reads an older Apache HttpClient's cookies for the agent through the added interface, chaining
 * two reflective calls: getCookieStore() on the client, then getCookies() on the store it returns.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.List;

/** The older clients (DefaultHttpClient and the other AbstractHttpClient subclasses). */
@ClassMatcher(value = {"org/apache/http/impl/client/AbstractHttpClient"},
        interfaceType = AbstractHttpClient.IFRAbstractHttpClient.class)
public abstract class AbstractHttpClient {
    public interface IFRAbstractHttpClient {
        /** getCookieStore().getCookies(), or null. */
        List<Object> $fr$getCookiesOld();
    }

    @SuppressWarnings("unchecked")
    @MixinMethod
    public List<Object> $fr$getCookiesOld() {
        // The cast is unchecked, so a list holding other element types would only fail where an
        // element is used.
        return (List<Object>) MixinReflection.call(MixinReflection.call(this, "getCookieStore"), "getCookies");
    }
}
