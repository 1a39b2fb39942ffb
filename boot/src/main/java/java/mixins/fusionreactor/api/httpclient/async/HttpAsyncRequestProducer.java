package java.mixins.fusionreactor.api.httpclient.async;

import java.mixins.fusionreactor.api.MixinReflection;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.httpclient.BasicFuture;

/**
 * HttpCore NIO request producers (BasicAsyncRequestProducer and the async client's own): the request and target
 * they hold, and the transaction of the call they produce the request of. A pipelined call's transaction is set
 * on its first producer by execute; a single request's starts here, when its exchange handler hands the producer
 * the future.
 */
@ClassMatcher(implementz = {"org/apache/http/nio/protocol/HttpAsyncRequestProducer"},
        packageRestraint = "org/apache/http/",
        interfaceType = HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer.class)
public abstract class HttpAsyncRequestProducer {
    public interface IFRHttpAsyncRequestProducer {
        /** The HttpRequest held by the producer, or null. */
        Object $fr$getRequest();

        /** getTarget(): the HttpHost, or null. */
        Object $fr$getTarget();

        ITransaction $fr$getTransaction();

        void $fr$setTransaction(ITransaction transaction);

        /** The span of the transaction. */
        Object $fr$getParentSpan();

        void $fr$setParentSpan(Object span);

        /** The BasicFuture of the exchange, from the handler's constructor. */
        void $fr$setFuture(Object future);

        /** Lets the future of a single request end its transaction, now that execute has recorded the request. */
        void $fr$releaseFuture();
    }

    // All null until set on this instance.
    @FieldMixin
    private ITransaction $fr$transaction;

    @FieldMixin
    private Object $fr$parentSpan;

    @FieldMixin
    private Object $fr$future;

    @MixinMethod
    public Object $fr$getRequest() {
        return MixinReflection.field(this, "request");
    }

    @MixinMethod
    public Object $fr$getTarget() {
        return MixinReflection.call(this, "getTarget");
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
    public Object $fr$getParentSpan() {
        return $fr$parentSpan;
    }

    @MixinMethod
    public void $fr$setParentSpan(final Object span) {
        this.$fr$parentSpan = span;
    }

    // With the flag of a single-request execute raised on this thread, the request's HttpClient transaction
    // starts here with its span, neither made current: the future ends both, on the thread that completes it,
    // but is held until execute returns, as the exchange may end before execute records the request.
    @MixinMethod
    public void $fr$setFuture(final Object future) {
        this.$fr$future = future;
        final boolean single = Boolean.TRUE.equals(AsyncHelper.CREATE_ASYNC_TRANSACTION.get());
        AsyncHelper.CREATE_ASYNC_TRANSACTION.remove();
        if (single && $fr$transaction == null) {
            try {
                $fr$transaction = Management.getTransactionFactory().createTracingTransaction("HttpClient", null, true, false);
                final ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
                if (tracesAPIWrapper != null) {
                    $fr$parentSpan = tracesAPIWrapper.startSpan($fr$transaction, null, false, null);
                }
                if (future instanceof BasicFuture.IFRBasicFuture) {
                    ((BasicFuture.IFRBasicFuture) future).$fr$hold();
                }
            } catch (Throwable ignored) {
                // the request goes untraced
            }
        }
    }

    @MixinMethod
    public void $fr$releaseFuture() {
        if ($fr$future instanceof BasicFuture.IFRBasicFuture) {
            ((BasicFuture.IFRBasicFuture) $fr$future).$fr$release();
        }
    }
}
