package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Every HttpCore 4 request (HttpRequestBase, BasicHttpRequest, the wrappers): its request line.
 */
@ClassMatcher(implementz = {"org/apache/http/HttpRequest"},
        packageRestraint = "org/apache/http/",
        interfaceType = HttpRequest.IFRHttpRequest.class)
public abstract class HttpRequest {
    public interface IFRHttpRequest {
        /** getRequestLine().getUri(): the absolute URI, or the path when the request names no host. */
        String $fr$getUri();

        /** getRequestLine().getMethod(). */
        String $fr$getMethod();
    }

    @MixinMethod
    public String $fr$getUri() {
        return (String) MixinReflection.call(MixinReflection.call(this, "getRequestLine"), "getUri");
    }

    @MixinMethod
    public String $fr$getMethod() {
        return (String) MixinReflection.call(MixinReflection.call(this, "getRequestLine"), "getMethod");
    }
}
