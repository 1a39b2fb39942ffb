/*
 * Adds to HttpCore's context a lookup of the exchange's response, read from its attribute store.
 */
package java.mixins.fusionreactor.api.apache.http;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.httpclient.HttpResponse;

/** HttpCore's HttpCoreContext, and so HttpClientContext: the response of the exchange it belongs to. */
@ClassMatcher(value = {"org/apache/http/protocol/HttpCoreContext"},
        interfaceType = HttpContext.IFRHttpContext.class)
public abstract class HttpContext {
    public interface IFRHttpContext {
        /** The "http.response" attribute, or null. */
        HttpResponse.IFRHttpResponse $fr$getResponse();
    }

    @MixinMethod
    public HttpResponse.IFRHttpResponse $fr$getResponse() {
        // getAttribute is reached by name because boot-loaded code cannot name the library's
        // types; a failed call gives null.
        final Object response = MixinReflection.call(this, "getAttribute", new Class<?>[]{String.class}, "http.response");
        // A missing attribute, or one whose class was not woven with the response mixin, yields
        // null rather than a cast failure.
        return response instanceof HttpResponse.IFRHttpResponse ? (HttpResponse.IFRHttpResponse) response : null;
    }
}
