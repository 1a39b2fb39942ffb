/*
 * Holds the global switches and two per-thread slots shared by the Mongo mixins. The propagation
 * flag is read by every tagging method in this package. The thread-local trace context and parent
 * transaction are each set, read and cleared through static methods.
 */
package java.mixins.fusionreactor.api.mongo;

import java.management.fusionreactor.ITransaction;

public class MongoMixinUtils {
    public static boolean mongoMixinPropagationDisabled = false;
    /**
     * Boolean.getBoolean is true only when the system property exists and equals true, ignoring
     * case; it is read once, when the class loads.
     */
    public static boolean CLONE_DOCUMENT = Boolean.getBoolean("fr.observability.trace.mongodb.clonedocument.enabled");

    private static final ThreadLocal<Object> MONGO_TXN_TRACE_CONTEXT = new ThreadLocal<Object>() {
        @Override protected Object initialValue() {
            return null;
        }
    };

    private static final ThreadLocal<ITransaction> MONGO_TXN_PARENT = new ThreadLocal<ITransaction>(){
        @Override protected ITransaction initialValue() {
            return null;
        }
    };

    /**
     * A null argument is ignored rather than clearing the slot. For example, setting a and then
     * null leaves a in place, so clearTraceContext is the only way to reset it.
     */
    public static void setTraceContext(final Object traceContext) {
        if (traceContext == null) {
            return;
        }

        MONGO_TXN_TRACE_CONTEXT.set(traceContext);
    }

    public static void clearTraceContext() {
        MONGO_TXN_TRACE_CONTEXT.remove();
    }

    public static Object getTraceContext() {
        return MONGO_TXN_TRACE_CONTEXT.get();
    }

    /**
     * As with the trace context, null is ignored and only clearParentTransaction empties the slot.
     */
    public static void setParentTransaction(final ITransaction parentTxn) {
        if (parentTxn == null) {
            return;
        }

        MONGO_TXN_PARENT.set(parentTxn);
    }

    public static void clearParentTransaction() {
        MONGO_TXN_PARENT.remove();
    }

    /**
     * Returns null on a thread where nothing was set, or after clearParentTransaction.
     */
    public static ITransaction getParentTransaction() {
        return MONGO_TXN_PARENT.get();
    }
}
