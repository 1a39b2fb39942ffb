package com.valbevan.fusionreactor.agent.tracing;

import com.valbevan.apm.transit.Transit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapPropagator;

import java.management.fusionreactor.ITraceInjector;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * W3C trace-context propagation over the carriers of {@link Carriers}.
 * <p>
 * An extracted context is made current at once and stays current until the transaction that owns it closes:
 * the first transaction begun on the thread after the extraction (or the one that was active then, when it
 * starts a span itself). The owner claims the scope when it or a descendant starts a span, or when the thread
 * extracts again; an extraction from a carrier that no transaction claimed is closed by the next one.
 */
public class TraceInjectorImpl implements ITraceInjector {
    private static final TextMapPropagator PROPAGATOR = W3CTraceContextPropagator.getInstance();

    /** The thread's extracted contexts that no transaction owns yet, innermost last. */
    private static final ThreadLocal<Deque<Extracted>> PENDING = new ThreadLocal<Deque<Extracted>>() {
        @Override
        protected Deque<Extracted> initialValue() {
            return new ArrayDeque<>();
        }
    };

    @Override
    public void extract(Object carrierOrContext) {
        BaseTransaction active = Transit.getInstance().getActiveTransaction();
        claim(active, false);
        Deque<Extracted> pending = PENDING.get();
        Context context;
        if (carrierOrContext instanceof Context) {
            context = (Context) carrierOrContext;
        } else if (Carriers.find(carrierOrContext) != null) {
            while (!pending.isEmpty() && pending.peekLast().fromCarrier) {
                pending.removeLast().scope.close();
            }
            context = PROPAGATOR.extract(Context.current(), carrierOrContext, Carriers.GETTER);
        } else {
            return;
        }
        pending.addLast(new Extracted(new ScopeWrapper(context.makeCurrent()), active, !(carrierOrContext instanceof Context)));
    }

    @Override
    public void extractMessagingContext(Object carrier) {
        extract(carrier);
    }

    @Override
    public void injectCurrentContext(Object carrier) {
        if (Carriers.find(carrier) != null) {
            PROPAGATOR.inject(Context.current(), carrier, Carriers.SETTER);
        }
    }

    /**
     * Hands the thread's pending extracted contexts to the transaction that owns them: the ancestor-or-self
     * of {@code txn} begun under the transaction active at the extraction, or {@code txn} itself when it was
     * that transaction and starts a span ({@code spanned}). Each closes when its owner closes.
     */
    static void claim(BaseTransaction txn, boolean spanned) {
        Deque<Extracted> pending = PENDING.get();
        while (!pending.isEmpty()) {
            Extracted extracted = pending.peekLast();
            BaseTransaction owner = spanned && txn == extracted.activeAtExtraction ? txn : null;
            for (BaseTransaction t = txn; owner == null && t != null; t = t.getParent()) {
                if (t.getParent() == extracted.activeAtExtraction) {
                    owner = t;
                }
            }
            if (owner == null || owner.isClosed()) {
                return;
            }
            pending.removeLast();
            final ScopeWrapper scope = extracted.scope;
            owner.addCloseAction(new Runnable() {
                @Override
                public void run() {
                    scope.close();
                }
            });
        }
    }

    private static class Extracted {
        final ScopeWrapper scope;
        final BaseTransaction activeAtExtraction;
        final boolean fromCarrier;

        Extracted(ScopeWrapper scope, BaseTransaction activeAtExtraction, boolean fromCarrier) {
            this.scope = scope;
            this.activeAtExtraction = activeAtExtraction;
            this.fromCarrier = fromCarrier;
        }
    }
}
