package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Every HttpCore 4 response: BasicHttpResponse and HttpClient's HttpResponseProxy. The response is handed
 * to the same JSON wrapping as a request, hence the super interface; the header accessors come from the
 * {@link HttpMessage} mixin, which every response also gets.
 */
@ClassMatcher(implementz = {"org/apache/http/HttpResponse"},
        packageRestraint = "org/apache/http/",
        interfaceType = HttpResponse.IFRHttpResponse.class)
public abstract class HttpResponse {
    public interface IFRHttpResponse extends HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest {
        /** getStatusLine().getStatusCode(), or null. */
        Integer $fr$getStatusCode();

        /** getProtocolVersion(), e.g. "HTTP/1.1", or null. */
        String $fr$getProtocolVersion();

        /** The response's Header[], as Object[]. */
        Object[] $fr$getAllHeaders();
    }

    @MixinMethod
    public Integer $fr$getStatusCode() {
        return (Integer) MixinReflection.call(MixinReflection.call(this, "getStatusLine"), "getStatusCode");
    }

    @MixinMethod
    public String $fr$getProtocolVersion() {
        final Object version = MixinReflection.call(this, "getProtocolVersion");
        return version == null ? null : version.toString();
    }

    @MixinMethod
    public Object $fr$getEntity() {
        return MixinReflection.call(this, "getEntity");
    }
}
