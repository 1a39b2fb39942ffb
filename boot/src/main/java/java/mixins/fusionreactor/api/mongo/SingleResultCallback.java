package java.mixins.fusionreactor.api.mongo;

import java.management.fusionreactor.IScopeWrapper;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Woven into the driver's callbacks. The other mongo mixins hand a callback the transaction of the call that
 * issued it, on the calling thread; onResult, on whichever thread the driver completes the call, then runs
 * under that transaction and the trace context it had.
 */
@ClassMatcher(implementz = {"com/mongodb/async/SingleResultCallback"},
        packageRestraint = "com/mongodb/",
        interfaceType = SingleResultCallback.FRSingleResultCallback.class)
public class SingleResultCallback<T> {
    public interface FRSingleResultCallback {
        ITransaction $fr$getTxn();

        void $fr$setTxn(ITransaction txn);
    }

    // The transaction of the call this callback completes; null until a mongo mixin hands one over.
    @FieldMixin
    private ITransaction $fr$txn;

    // The trace context of that transaction, taken where it was handed over.
    @FieldMixin
    private Object $fr$traceContext;

    @MixinMethod
    public ITransaction $fr$getTxn() {
        return $fr$txn;
    }

    @MixinMethod
    public void $fr$setTxn(final ITransaction txn) {
        this.$fr$txn = txn;
        try {
            Object context = null;
            // MongoDBAdvice leaves the context of the MongoDB transaction it starts on this thread.
            final ITransaction parent = MongoMixinUtils.getParentTransaction();
            if (txn != null && parent != null && parent.getTransactionId() == txn.getTransactionId()) {
                context = MongoMixinUtils.getTraceContext();
            }
            final ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
            if (txn != null && context == null && tracesAPIWrapper != null) {
                final Object current = tracesAPIWrapper.getCurrentContext();
                if (tracesAPIWrapper.shouldPropagateContext(current)) {
                    context = current;
                }
            }
            this.$fr$traceContext = context;
        } catch (Throwable t) {
            this.$fr$traceContext = null;
        }
    }

    // For the duration of the original onResult, the handed-over transaction is the thread's mongo parent
    // transaction and its context is current; both are put back as they were afterwards.
    @MethodReplacer
    public void onResult(final T result, final Throwable t) {
        boolean handedOver = false;
        ITransaction previousTxn = null;
        Object previousContext = null;
        IScopeWrapper scope = null;
        try {
            final ITransaction txn = $fr$getTxn();
            if (!MongoMixinUtils.mongoMixinPropagationDisabled && txn != null) {
                previousTxn = MongoMixinUtils.getParentTransaction();
                previousContext = MongoMixinUtils.getTraceContext();
                handedOver = true;
                MongoMixinUtils.setParentTransaction(txn);
                final Object context = $fr$traceContext;
                final ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
                if (context != null && tracesAPIWrapper != null) {
                    MongoMixinUtils.setTraceContext(context);
                    scope = tracesAPIWrapper.makeContextCurrent(context);
                }
            }
        } catch (Throwable ignored) {
            // The callback still runs, without the hand-over.
        }
        try {
            $fr$onResult(result, t);
        } finally {
            try {
                if (scope != null) {
                    scope.close();
                }
            } catch (Throwable ignored) {
            }
            if (handedOver) {
                MongoMixinUtils.clearParentTransaction();
                MongoMixinUtils.setParentTransaction(previousTxn);
                MongoMixinUtils.clearTraceContext();
                MongoMixinUtils.setTraceContext(previousContext);
            }
        }
    }

    public void $fr$onResult(final T result, final Throwable t) {
    }
}
