package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.api.MixinReflection;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.httpclient.shared.HttpClientMixinUtils;
import java.mixins.fusionreactor.api.httpclient.shared.NameValuePair;

/**
 * Every HttpCore 4 entity. Once a recording stream is handed over, the next getContent() answers it and
 * the next writeTo() writes from it; StringEntity and ByteArrayEntity write their byte[] directly, so
 * replacing getContent() alone would never see a request body. The stream is taken once: later calls
 * reach the library's own methods again (a retried request is sent as it is).
 */
@ClassMatcher(implementz = {"org/apache/http/HttpEntity"},
        packageRestraint = "org/apache/http/",
        interfaceType = HttpEntity.IFRHttpEntity.class)
public abstract class HttpEntity {
    public interface IFRHttpEntity {
        /** The value of getContentType(), or null. */
        String $fr$getContentType();

        /** The library's own method. */
        InputStream getContent() throws IOException;

        /** The library's own method: the declared length, or a negative number when unknown. */
        long getContentLength();

        /** Hands over the stream the next getContent() or writeTo() uses. */
        void $fr$wrapContent(InputStream content, String contentType, ITransaction transaction, boolean request);

        /** The stream handed over and not used yet, or null; clears it. */
        InputStream $fr$takeWrappedContent();
    }

    // A subclass that is woven too keeps its own copy, so the field is only ever read through the
    // (virtual) accessor below.
    @FieldMixin
    private InputStream $fr$wrappedContent;

    @MixinMethod
    public String $fr$getContentType() {
        final Object header = MixinReflection.call(this, "getContentType");
        return header instanceof NameValuePair ? ((NameValuePair) header).getValue() : null;
    }

    @MixinMethod
    public void $fr$wrapContent(final InputStream content, final String contentType, final ITransaction transaction, final boolean request) {
        this.$fr$wrappedContent = content;
    }

    @MixinMethod
    public InputStream $fr$takeWrappedContent() {
        final InputStream content = this.$fr$wrappedContent;
        this.$fr$wrappedContent = null;
        return content;
    }

    @MethodReplacer
    public InputStream getContent() throws IOException {
        final InputStream wrapped = $fr$takeWrappedContent();
        if (wrapped != null) {
            return wrapped;
        }
        return $fr$getContent();
    }

    public InputStream $fr$getContent() throws IOException {
        return null;
    }

    @MethodReplacer
    public void writeTo(final OutputStream out) throws IOException {
        final InputStream wrapped = $fr$takeWrappedContent();
        if (wrapped == null) {
            $fr$writeTo(out);
            return;
        }
        HttpClientMixinUtils.copy(wrapped, out);
    }

    public void $fr$writeTo(final OutputStream out) throws IOException {

    }
}
