package java.mixins.fusionreactor.api.httpclient;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * HttpCore's BasicFuture, the future of an async client call: it holds the call's transaction and context, and
 * whichever of completed, failed or cancel comes first ends the transaction once the original has run (so a
 * throw of the callback is trapped first), through {@code $fr$endTransaction}, on which
 * HttpAsyncClientBasicFuturePointcut records the response and closes it.
 */
@ClassMatcher(value = {"org/apache/http/concurrent/BasicFuture"},
        interfaceType = BasicFuture.IFRBasicFuture.class)
public abstract class BasicFuture<T> {
    public interface IFRBasicFuture {
        /** The HttpContext of the exchange, or null. */
        Object $fr$getHttpContext();

        void $fr$setHttpContext(Object httpContext);

        ITransaction $fr$getTransaction();

        void $fr$setTransaction(ITransaction transaction);

        void $fr$setParentSpan(Object span);
    }

    // All null until set on this instance; the transaction again once it is ended.
    @FieldMixin
    private Object $fr$httpContext;

    @FieldMixin
    private volatile ITransaction $fr$transaction;

    @FieldMixin
    private Object $fr$parentSpan;

    @MixinMethod
    public Object $fr$getHttpContext() {
        return $fr$httpContext;
    }

    @MixinMethod
    public void $fr$setHttpContext(final Object httpContext) {
        this.$fr$httpContext = httpContext;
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
    public void $fr$setParentSpan(final Object span) {
        this.$fr$parentSpan = span;
    }

    @MethodReplacer
    public boolean completed(final T result) {
        try {
            return $fr$completed(result);
        } finally {
            $fr$end(result);
        }
    }

    @MethodReplacer
    public boolean failed(final Exception exception) {
        try {
            return $fr$failed(exception);
        } finally {
            $fr$end(exception);
        }
    }

    @MethodReplacer
    public boolean cancel(final boolean mayInterruptIfRunning) {
        try {
            return $fr$cancel(mayInterruptIfRunning);
        } finally {
            $fr$end(null);
        }
    }

    @MixinMethod
    public void $fr$end(final Object result) {
        final ITransaction transaction = $fr$transaction;
        if (transaction != null) {
            $fr$transaction = null;
            $fr$endTransaction(result, transaction);
        }
    }

    // Empty: the pointcut's advice does the work on entry.
    @MixinMethod
    public void $fr$endTransaction(final Object result, final ITransaction transaction) {
    }

    // The originals, as the weaver renames them.
    public boolean $fr$completed(final T result) {
        return false;
    }

    public boolean $fr$failed(final Exception exception) {
        return false;
    }

    public boolean $fr$cancel(final boolean mayInterruptIfRunning) {
        return false;
    }
}
