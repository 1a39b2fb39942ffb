package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Requests that carry a body (HttpEntityEnclosingRequestBase, BasicHttpEntityEnclosingRequest,
 * EntityEnclosingRequestWrapper). {@code $fr$getFirstHeader} comes from the {@link HttpMessage} mixin,
 * which every such request also gets.
 */
@ClassMatcher(implementz = {"org/apache/http/HttpEntityEnclosingRequest"},
        packageRestraint = "org/apache/http/",
        interfaceType = HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest.class)
public abstract class HttpEntityEnclosingRequest {
    public interface IFRHttpEntityEnclosingRequest {
        /** The HttpEntity, or null. */
        Object $fr$getEntity();

        /** The first Header of that name, or null. */
        Object $fr$getFirstHeader(String name);
    }

    @MixinMethod
    public Object $fr$getEntity() {
        return MixinReflection.call(this, "getEntity");
    }
}
