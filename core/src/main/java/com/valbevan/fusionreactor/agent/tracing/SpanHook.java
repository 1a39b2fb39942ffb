package com.valbevan.fusionreactor.agent.tracing;

import com.valbevan.apm.transit.txn.TracingTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.TransactionFactoryImpl;
import io.opentelemetry.api.trace.Span;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITrackedSpan;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;

/**
 * What the agent handler answers to the verbs of woven {@code @WithSpan} code ({@link Management#startSpan},
 * {@link Management#getCurrentSpan}): {@code invoke("startSpan", null, {className, methodName, desc, spanName, kind})}
 * and {@code invoke("getCurrentSpan", null, null)}.
 */
public final class SpanHook implements InvocationHandler {
    public static final String FLAVOUR = "OpenTelemetry";
    public static final String SUB_FLAVOUR = "WithSpan";

    @Override
    public Object invoke(Object verb, Method method, Object[] args) {
        if ("startSpan".equals(verb)) {
            return startSpan((String) args[0], (String) args[1], (String) args[2], (String) args[3], (String) args[4]);
        }
        return "getCurrentSpan".equals(verb) ? getCurrentSpan() : null;
    }

    /**
     * A tracing transaction, made active, for a call of the method, named by {@code spanName} or else
     * {@code <class name without its package>.<method>}, with a current span of the named kind (internal when null).
     *
     * @param className the internal name of the method's class
     */
    public static ITransaction startSpan(String className, String methodName, String methodDesc, String spanName, String spanKind) {
        TracingTransaction txn = new TracingTransaction(FLAVOUR, SUB_FLAVOUR, true, true);
        String name = spanName == null || spanName.isEmpty() ? className.substring(className.lastIndexOf('/') + 1) + "." + methodName : spanName;
        txn.setTransactionName(new TransactionName(name, TransactionName.Source.API));
        txn.setDescription(className.replace('/', '.') + "." + methodName + methodDesc);
        ITraceAPIWrapper wrapper = Management.getTracesAPIWrapper();
        if (wrapper != null) {
            wrapper.startSpan(txn, null, true, spanKind);
        }
        return new TransactionFactoryImpl.WrappedTransaction(txn);
    }

    /** The current span, or null when there is none. */
    public static ITrackedSpan getCurrentSpan() {
        Span span = Span.current();
        return span.getSpanContext().isValid() ? new TrackedSpan(span) : null;
    }
}
