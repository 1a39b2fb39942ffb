package com.valbevan.fusionreactor.agent.tracing;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TracingTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.agent.TransactionFactoryImpl;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Context;
import org.junit.Before;
import org.junit.Test;

import java.management.fusionreactor.ITransaction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class TracingTest {
    private static final String TRACE = "4bf92f3577b34da6a3ce929d0e0e4736";
    private static final String REMOTE = "00f067aa0ba902b7";
    private static final List<String> SPANS = new CopyOnWriteArrayList<>();

    static {
        FusionLoggerServiceHook.setLogger(new IFusionLoggerService() {
            @Override
            public void log(String logName, Level level, String message) {
                if (SpanLogExporter.SPANS_LOG.equals(logName)) {
                    SPANS.add(message);
                }
            }

            @Override
            public void log(String logName, Level level, String message, Throwable throwable) {
                log(logName, level, message);
            }
        });
    }

    private final TraceAPIWrapperImpl wrapper = new TraceAPIWrapperImpl();
    private final TraceInjectorImpl injector = new TraceInjectorImpl();

    @Before
    public void clear() {
        SPANS.clear();
    }

    @Test
    public void extractedContextParentsSpansAndStaysCurrentUntilTheTransactionBegunAfterItCloses() {
        injector.extract(headers("00-" + TRACE + "-" + REMOTE + "-01"));
        BaseTransaction request = new TrackedTransaction("WebRequest");
        TracingTransaction call = new TracingTransaction("HttpClient", "GET", true, true);
        wrapper.startSpan(call, null, true, "CLIENT");
        Map<String, Object> outgoing = new HashMap<>();
        injector.injectCurrentContext(outgoing);
        call.close();

        String span = span("HttpClient");
        assertTrue(span, span.contains("\tkind=CLIENT\ttrace=" + TRACE + "\t") && span.contains("\tparent=" + REMOTE + "\t"));
        assertEquals("00-" + TRACE + "-" + field(span, "id") + "-01", outgoing.get("traceparent"));
        assertEquals(REMOTE, Span.current().getSpanContext().getSpanId());
        request.close();
        assertEquals(Context.root(), Context.current());
    }

    @Test
    public void anExtractionNoTransactionClaimedDoesNotParentTheNextCarriersSpans() {
        injector.extract(headers("00-" + TRACE + "-" + REMOTE + "-01"));
        new TrackedTransaction("JMS").close();
        injector.extractMessagingContext(new HashMap<String, Object>());
        TracingTransaction next = new TracingTransaction("JMS", "Listener", true, true);
        wrapper.startSpan(next, null, true, "CONSUMER");
        next.close();

        assertNotEquals(TRACE, field(span("JMS"), "trace"));
        assertEquals("0000000000000000", field(span("JMS"), "parent"));
        assertEquals(Context.root(), Context.current());
    }

    @Test
    public void anExtractedContextStaysTheParentWhenTheMessageCarriesNone() {
        TracingTransaction poll = new TracingTransaction("Kafka", "Poll", true, true);
        Span pollSpan = (Span) wrapper.startSpan(poll, null, false, null);
        injector.extract(Context.root().with(pollSpan));
        injector.extractMessagingContext(new HashMap<String, Object>());
        ITransaction consume = new TransactionFactoryImpl().createTracingTransaction("Kafka", "Consumer", true, true);
        wrapper.startSpan(consume, null, true, "CONSUMER");
        consume.close();

        assertEquals(pollSpan.getSpanContext().getSpanId(), field(span("Kafka"), "parent"));
        assertEquals(Context.root(), Context.current());
        poll.close();
    }

    @Test
    public void aTrappedThrowableMarksTheSpanAsError() {
        TracingTransaction txn = new TracingTransaction("Rabbit", "Publish", true, true);
        wrapper.startSpan(txn, null, true, "PRODUCER");
        txn.setTrappedThrowable(new IllegalStateException("refused"));
        txn.close();

        String span = span("Rabbit");
        assertEquals("ERROR", field(span, "status"));
        assertEquals("[exception]", field(span, "events"));
    }

    @Test
    public void aSyntheticTransactionsSpanKeepsItsTimings() {
        long start = System.currentTimeMillis() - 5000;
        ITransaction poll = new TransactionFactoryImpl().createSyntheticTracingTransaction("Kafka", "Poll", true, start, start + 250, 0, 250000000L);
        wrapper.startSpan(poll, null, false, null);
        poll.closeAndRespectSyntheticTimings();

        assertEquals("250", field(span("Kafka"), "duration"));
        assertFalse(Span.current().getSpanContext().isValid());
    }

    private static Map<String, Object> headers(String traceparent) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("traceparent", traceparent.getBytes());
        return headers;
    }

    private static String span(String name) {
        for (String line : SPANS) {
            if (line.contains("\tname=" + name + "\t")) {
                return line;
            }
        }
        throw new AssertionError("no span " + name + " in " + SPANS);
    }

    private static String field(String line, String key) {
        for (String field : line.split("\t")) {
            if (field.startsWith(key + "=")) {
                return field.substring(key.length() + 1);
            }
        }
        throw new AssertionError("no " + key + " in " + line);
    }
}
