package java.mixins.fusionreactor.api.okhttp;

import java.mixins.fusionreactor.api.MixinReflection;
import java.management.fusionreactor.IScopeWrapper;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITraceInjector;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Woven into okhttp3.Request (3.x and 4.x): its URL and headers, and the trace headers of a span written into it.
 */
@ClassMatcher(value = {"okhttp3/Request"},
        interfaceType = OkHttpRequest.IFRRequest.class)
public abstract class OkHttpRequest {
    public interface IFRRequest {
        /** The request's own method(). */
        String method();

        URL $fr$getUrl();

        Set<String> $fr$headerNames();

        List<String> $fr$headerValues(String name);

        /** Writes the context of the span (the trace headers) into this request. */
        void $fr$setInjectionContext(Object span);

        /** Sets a header of this request, replacing any of that name. */
        void $fr$setHeader(String name, String value);
    }

    /** The request's own headers(String). */
    public abstract List<String> headers(String name);

    @MixinMethod
    public URL $fr$getUrl() {
        final Object url = MixinReflection.call(MixinReflection.call(this, "url"), "url");
        return url instanceof URL ? (URL) url : null;
    }

    @MixinMethod
    @SuppressWarnings("unchecked")
    public Set<String> $fr$headerNames() {
        final Object names = MixinReflection.call(MixinReflection.call(this, "headers"), "names");
        return names instanceof Set ? (Set<String>) names : Collections.<String>emptySet();
    }

    @MixinMethod
    public List<String> $fr$headerValues(final String name) {
        return headers(name);
    }

    @MixinMethod
    public void $fr$setInjectionContext(final Object span) {
        final ITraceAPIWrapper traces = Management.getTracesAPIWrapper();
        final ITraceInjector injector = Management.getTraceInjector();
        final IScopeWrapper scope = span == null || traces == null || injector == null ? null : traces.makeSpanCurrent(span);
        if (scope != null) {
            try {
                injector.injectCurrentContext(this);
            } finally {
                scope.close();
            }
        }
    }

    @MixinMethod
    public void $fr$setHeader(final String name, final String value) {
        OkHttpMixinUtils.setHeader(this, name, value);
    }
}
