/*
 * Reads the cookies of a Commons HttpClient 3 client for the agent, by reflection through
 * getState() and then getCookies().
 */
package java.mixins.fusionreactor.api.httpclient.old;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;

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
        final Object cookies = MixinReflection.call(MixinReflection.call(this, "getState"), "getCookies");
        // A Cookie[] passes as Object[] by array covariance; null or any other result becomes an
        // empty array, so callers need no null check.
        return cookies instanceof Object[] ? (Object[]) cookies : new Object[0];
    }
}
