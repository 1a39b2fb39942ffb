package java.mixins.fusionreactor.api.httpclient.old;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Every Commons HttpClient 3 method (HttpMethodBase and its subclasses). The plain names are the
 * library's own methods.
 */
@ClassMatcher(implementz = {"org/apache/commons/httpclient/HttpMethod"},
        packageRestraint = "org/apache/commons/httpclient/",
        interfaceType = HttpMethod.IFRHttpMethod.class)
public abstract class HttpMethod {
    public interface IFRHttpMethod {
        /** getURI() (an org.apache.commons.httpclient.URI), or null when it cannot be built. */
        Object $fr$getURI();

        String getName();

        int getStatusCode();

        /** Reads (and keeps) the whole response body; null when there is none. */
        byte[] getResponseBody();

        /** The request's Header[], as Object[]. */
        Object[] $fr$getRequestHeaders();

        /** The response's Header[], as Object[]. */
        Object[] $fr$getResponseHeaders();

        /** The trace injector writes the outgoing context with it. */
        void setRequestHeader(String name, String value);
    }

    @MixinMethod
    public Object $fr$getURI() {
        return MixinReflection.call(this, "getURI");
    }

    @MixinMethod
    public Object[] $fr$getRequestHeaders() {
        return (Object[]) MixinReflection.call(this, "getRequestHeaders");
    }

    @MixinMethod
    public Object[] $fr$getResponseHeaders() {
        return (Object[]) MixinReflection.call(this, "getResponseHeaders");
    }
}
