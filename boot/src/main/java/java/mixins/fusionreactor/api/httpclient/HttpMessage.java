package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Every HttpCore 4 message, requests and responses alike. The header accessors live here only, so a
 * response woven by this mixin and by {@link HttpResponse} gets each method once.
 */
@ClassMatcher(implementz = {"org/apache/http/HttpMessage"},
        packageRestraint = "org/apache/http/",
        interfaceType = HttpMessage.IFRHttpMessage.class)
public abstract class HttpMessage {
    public interface IFRHttpMessage {
        /** The message's Header[], as Object[]. */
        Object[] $fr$getAllHeaders();

        /** The first Header of that name, or null. */
        Object $fr$getFirstHeader(String name);

        /** The library's own setter; the trace injector writes the outgoing context with it. */
        void setHeader(String name, String value);
    }

    @MixinMethod
    public Object[] $fr$getAllHeaders() {
        return (Object[]) MixinReflection.call(this, "getAllHeaders");
    }

    @MixinMethod
    public Object $fr$getFirstHeader(final String name) {
        return MixinReflection.call(this, "getFirstHeader", new Class<?>[]{String.class}, name);
    }
}
