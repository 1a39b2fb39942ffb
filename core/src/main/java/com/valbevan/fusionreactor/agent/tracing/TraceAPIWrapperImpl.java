package com.valbevan.fusionreactor.agent.tracing;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TracingTransaction;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

import java.management.fusionreactor.IScopeWrapper;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITrackedSpan;
import java.management.fusionreactor.ITransaction;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The traces API on OpenTelemetry: each span belongs to a transaction, starts at its start and ends when it
 * closes. Ended spans go to the "spans" log ({@link SpanLogExporter}).
 */
public class TraceAPIWrapperImpl implements ITraceAPIWrapper {
    private final Tracer tracer = SdkTracerProvider.builder()
            .addSpanProcessor(SimpleSpanProcessor.create(new SpanLogExporter()))
            .build()
            .get("fusionreactor");

    private final Map<BaseTransaction, TrackedSpan> spans = Collections.synchronizedMap(new WeakHashMap<BaseTransaction, TrackedSpan>());

    /**
     * Starts the transaction's span under the given context (the current one when null), of the named
     * {@link SpanKind} (internal when null or unknown). On close the transaction closes the span's scope,
     * marks an error, ends the span (at the given end time when synthetic), then closes the extracted
     * contexts it owns.
     */
    @Override
    public Object startSpan(Object transaction, Object parentContext, boolean makeCurrent, String spanKind) {
        final BaseTransaction txn = unwrap(transaction);
        if (txn == null) {
            return null;
        }
        final Span span = tracer.spanBuilder(txn.getTransactionName().getName())
                .setParent(parentContext instanceof Context ? (Context) parentContext : Context.current())
                .setSpanKind(kind(spanKind))
                .setStartTimestamp(txn.getStartTimeMillis(), TimeUnit.MILLISECONDS)
                .startSpan();
        final IScopeWrapper scope = makeCurrent ? makeSpanCurrent(span) : null;
        spans.put(txn, new TrackedSpan(span));
        txn.addCloseAction(new Runnable() {
            @Override
            public void run() {
                spans.remove(txn);
                if (scope != null) {
                    scope.close();
                }
                if (txn.getTrappedThrowable() != null) {
                    span.recordException(txn.getTrappedThrowable());
                }
                if (txn.isError()) {
                    span.setStatus(StatusCode.ERROR);
                }
                if (txn instanceof TracingTransaction && ((TracingTransaction) txn).isSynthetic()) {
                    span.end(txn.getEndTimeMillis(), TimeUnit.MILLISECONDS);
                } else {
                    span.end();
                }
            }
        });
        // after the close action above, so that the span's scope closes before the extracted ones
        TraceInjectorImpl.claim(txn, true);
        return span;
    }

    @Override
    public Object getCurrentContext() {
        return Context.current();
    }

    @Override
    public boolean shouldPropagateContext(Object context) {
        return context instanceof Context && Span.fromContext((Context) context).getSpanContext().isValid();
    }

    @Override
    public IScopeWrapper makeSpanCurrent(Object span) {
        return span instanceof Span ? new ScopeWrapper(((Span) span).makeCurrent()) : null;
    }

    @Override
    public IScopeWrapper makeContextCurrent(Object context) {
        return context instanceof Context ? new ScopeWrapper(((Context) context).makeCurrent()) : null;
    }

    @Override
    public ITrackedSpan getTrackedSpan(Object transaction) {
        BaseTransaction txn = unwrap(transaction);
        return txn == null ? null : spans.get(txn);
    }

    /** The agent's transaction behind an {@link ITransaction}, or the transaction itself. */
    static BaseTransaction unwrap(Object transaction) {
        Object txn = transaction instanceof ITransaction ? ((ITransaction) transaction).unwrap() : transaction;
        return txn instanceof BaseTransaction ? (BaseTransaction) txn : null;
    }

    static SpanKind kind(String spanKind) {
        try {
            return spanKind == null ? SpanKind.INTERNAL : SpanKind.valueOf(spanKind);
        } catch (IllegalArgumentException e) {
            return SpanKind.INTERNAL;
        }
    }
}
