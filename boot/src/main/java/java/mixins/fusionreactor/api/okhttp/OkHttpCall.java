package java.mixins.fusionreactor.api.okhttp;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Woven into OkHttp's call (okhttp3.RealCall up to 4.2, okhttp3.internal.connection.RealCall from 4.3): an
 * enqueued call carries the transaction and trace context of the thread that enqueued it to the dispatcher
 * thread that runs it.
 */
@ClassMatcher(value = {"okhttp3/RealCall", "okhttp3/internal/connection/RealCall"},
        interfaceType = OkHttpCall.IFRCall.class)
public abstract class OkHttpCall {
    public interface IFRCall {
        /** The transaction active when the call was enqueued. */
        void $fr$setTxn(Object txn);

        Object $fr$getTxn();

        /** The trace context current when the call was enqueued. */
        void $fr$setParentContext(Object context);

        Object $fr$getParentContext();

        void $fr$setIsAsync(boolean async);

        /** Whether the call was enqueued rather than executed. */
        boolean $fr$isAsyncCall();

        /** The request the call was made with (okhttp3.Request), or null. */
        Object $fr$getRequest();

        /** That request's body (okhttp3.RequestBody), or null. */
        Object $fr$requestBody();
    }

    @FieldMixin
    private Object $fr$txn;

    @FieldMixin
    private Object $fr$parentContext;

    @FieldMixin
    private boolean $fr$isAsync;

    @MixinMethod
    public void $fr$setTxn(final Object txn) {
        this.$fr$txn = txn;
    }

    @MixinMethod
    public Object $fr$getTxn() {
        return $fr$txn;
    }

    @MixinMethod
    public void $fr$setParentContext(final Object context) {
        this.$fr$parentContext = context;
    }

    @MixinMethod
    public Object $fr$getParentContext() {
        return $fr$parentContext;
    }

    @MixinMethod
    public void $fr$setIsAsync(final boolean async) {
        this.$fr$isAsync = async;
    }

    @MixinMethod
    public boolean $fr$isAsyncCall() {
        return $fr$isAsync;
    }

    @MixinMethod
    public Object $fr$getRequest() {
        return MixinReflection.call(this, "request");
    }

    @MixinMethod
    public Object $fr$requestBody() {
        return MixinReflection.call($fr$getRequest(), "body");
    }
}
