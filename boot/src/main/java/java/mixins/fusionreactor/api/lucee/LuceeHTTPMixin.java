package java.mixins.fusionreactor.api.lucee;

import java.lang.reflect.Field;
import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Woven into Lucee's cfhttp tag: the agent reads the tag's attributes through it, and keeps on it the CFHTTP
 * transaction and trace context until the tag's executor hands them to the HttpClient context. The fields
 * without {@code @FieldMixin} are the tag's own: weaving points these names at the tag class.
 */
@ClassMatcher(value = {"lucee/runtime/tag/Http"},
        interfaceType = LuceeHTTPMixin.$fr$ILuceeHTTPMixin.class)
public abstract class LuceeHTTPMixin {
    public interface $fr$ILuceeHTTPMixin {
        String $fr$getUrl();

        /** 0..7: GET, POST, HEAD, PUT, DELETE, OPTIONS, TRACE, PATCH. */
        short $fr$getMethod();

        String $fr$getCharset();

        boolean $fr$getCompression();

        int $fr$getPort();

        String $fr$getProxyServer();

        int $fr$getProxyPort();

        boolean $fr$getRedirect();

        boolean $fr$getResolveUrl();

        boolean $fr$getThrowOnError();

        /** The tag's TimeSpan, or null. */
        Object $fr$getTimeout();

        String $fr$getUseragent();

        String $fr$getUsername();

        String $fr$getResult();

        /** 0 no, 1 yes, 2 auto. */
        short $fr$getAsBinary();

        ITransaction $fr$getTransaction();

        void $fr$setTransaction(ITransaction transaction);

        Object $fr$getParentContext();

        void $fr$setParentContext(Object parentContext);
    }

    private String url;

    private short method;

    private String charset;

    private boolean compression;

    private int port;

    private String proxyserver;

    private int proxyport;

    private boolean redirect;

    private boolean resolveurl;

    private boolean throwonerror;

    private String useragent;

    private String username;

    private String result;

    private short getAsBinary;

    // Both null but while the tag's doEndTag runs.
    @FieldMixin
    private transient ITransaction $fr$transaction;

    @FieldMixin
    private transient Object $fr$parentContext;

    @MixinMethod
    public String $fr$getUrl() {
        return url;
    }

    @MixinMethod
    public short $fr$getMethod() {
        return method;
    }

    @MixinMethod
    public String $fr$getCharset() {
        return charset;
    }

    @MixinMethod
    public boolean $fr$getCompression() {
        return compression;
    }

    @MixinMethod
    public int $fr$getPort() {
        return port;
    }

    @MixinMethod
    public String $fr$getProxyServer() {
        return proxyserver;
    }

    @MixinMethod
    public int $fr$getProxyPort() {
        return proxyport;
    }

    @MixinMethod
    public boolean $fr$getRedirect() {
        return redirect;
    }

    @MixinMethod
    public boolean $fr$getResolveUrl() {
        return resolveurl;
    }

    @MixinMethod
    public boolean $fr$getThrowOnError() {
        return throwonerror;
    }

    /** The field's type is Lucee's TimeSpan, which boot classes cannot name, so it is read by reflection. */
    @MixinMethod
    public Object $fr$getTimeout() {
        try {
            final Field field = getClass().getDeclaredField("timeout");
            field.setAccessible(true);
            return field.get(this);
        } catch (Throwable t) {
            return null;
        }
    }

    @MixinMethod
    public String $fr$getUseragent() {
        return useragent;
    }

    @MixinMethod
    public String $fr$getUsername() {
        return username;
    }

    @MixinMethod
    public String $fr$getResult() {
        return result;
    }

    @MixinMethod
    public short $fr$getAsBinary() {
        return getAsBinary;
    }

    @MixinMethod
    public ITransaction $fr$getTransaction() {
        return $fr$transaction;
    }

    @MixinMethod
    public void $fr$setTransaction(final ITransaction transaction) {
        this.$fr$transaction = transaction;
    }

    @MixinMethod
    public Object $fr$getParentContext() {
        return $fr$parentContext;
    }

    @MixinMethod
    public void $fr$setParentContext(final Object parentContext) {
        this.$fr$parentContext = parentContext;
    }
}
