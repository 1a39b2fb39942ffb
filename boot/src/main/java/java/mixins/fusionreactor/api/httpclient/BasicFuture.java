package java.mixins.fusionreactor.api.httpclient;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * HttpCore's BasicFuture, the future of an async client call: it holds the call's transaction and context. Before the
 * original completed hands the response on (to a waiting get() and to the callback), {@code $fr$wrapResponse} lets
 * HttpAsyncClientBasicFuturePointcut wrap its entity for JSON tracking. Whichever of completed, failed or cancel comes
 * first ends the transaction once the original has run (so a
 * throw of the callback is trapped first), through {@code $fr$endTransaction}, on which
 * HttpAsyncClientBasicFuturePointcut records the response and closes it. A held future (a single request, whose
 * execute records the request part on return) ends it only once released.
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

        void $fr$hold();

        void $fr$release();
    }

    // All null until set on this instance; the transaction again once it is ended.
    @FieldMixin
    private Object $fr$httpContext;

    @FieldMixin
    private ITransaction $fr$transaction;

    @FieldMixin
    private Object $fr$parentSpan;

    // While held, the first end is kept here until the release.
    @FieldMixin
    private boolean $fr$held;

    @FieldMixin
    private boolean $fr$ended;

    @FieldMixin
    private Object $fr$endResult;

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
            final ITransaction transaction = $fr$transaction;
            if (transaction != null) {
                $fr$wrapResponse(result, transaction);
            }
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
    public synchronized void $fr$hold() {
        $fr$held = true;
    }

    @MixinMethod
    public void $fr$release() {
        final Object result;
        synchronized (this) {
            if (!$fr$held) {
                return;
            }
            $fr$held = false;
            if (!$fr$ended) {
                return;
            }
            result = $fr$endResult;
            $fr$endResult = null;
        }
        $fr$end(result);
    }

    @MixinMethod
    public void $fr$end(final Object result) {
        final ITransaction transaction;
        synchronized (this) {
            if ($fr$held) {
                if (!$fr$ended) {
                    $fr$ended = true;
                    $fr$endResult = result;
                }
                return;
            }
            transaction = $fr$transaction;
            $fr$transaction = null;
        }
        if (transaction != null) {
            $fr$endTransaction(result, transaction);
        }
    }

    // Empty, as $fr$endTransaction: the pointcut's advice does the work on entry.
    @MixinMethod
    public void $fr$wrapResponse(final Object result, final ITransaction transaction) {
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
