/*
 * Tests trace context propagation through TraceInjectorImpl and TraceAPIWrapperImpl, checking both
 * the span lines written to the spans log and the OpenTelemetry current context. Each test
 * extracts a context from a W3C traceparent header or a span, then starts transactions and spans
 * and closes them. It then reads back the last logged span with the matching name and pulls
 * tab-separated key=value fields out of it. Most tests end by asserting that Context.current() is
 * root, since a context left current would parent the next test's spans.
 */
package com.valbevan.fusionreactor.agent.tracing;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TracingTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.agent.TransactionFactoryImpl;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Context;
import org.junit.Test;

import java.io.File;
import java.management.fusionreactor.ITransaction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class TracingTest {
    /**
     * A fixed 32-hex-digit trace id and a 16-hex-digit span id, used to build traceparent headers.
     */
    private static final String TRACE = "4bf92f3577b34da6a3ce929d0e0e4736";
    private static final String REMOTE = "00f067aa0ba902b7";
    private final TraceAPIWrapperImpl wrapper = new TraceAPIWrapperImpl();
    private final TraceInjectorImpl injector = new TraceInjectorImpl();

    @Test
    public void extractedContextParentsSpansAndStaysCurrentUntilTheTransactionBegunAfterItCloses() throws Exception {
        // Version 00, the trace id, the remote span id and flags 01 form a sampled W3C traceparent
        // header.
        injector.extract(headers("00-" + TRACE + "-" + REMOTE + "-01"));
        BaseTransaction request = new TrackedTransaction("WebRequest");
        // Created after the extraction while the request is open; its span is expected to take the
        // remote span as parent.
        TracingTransaction call = new TracingTransaction("HttpClient", "GET", true, true);
        wrapper.startSpan(call, null, true, "CLIENT");
        Map<String, Object> outgoing = new HashMap<>();
        // Injects while the call's span is current, so the outgoing traceparent carries the call's
        // own span id, which is checked below against the logged id field.
        injector.injectCurrentContext(outgoing);
        call.close();

        String span = span("HttpClient");
        assertTrue(span, span.contains("\tkind=CLIENT\ttrace=" + TRACE + "\t") && span.contains("\tparent=" + REMOTE + "\t"));
        assertEquals("00-" + TRACE + "-" + field(span, "id") + "-01", outgoing.get("traceparent"));
        // After the call closes, the extracted remote span is still current; only closing the
        // request, begun after the extraction, restores the root context.
        assertEquals(REMOTE, Span.current().getSpanContext().getSpanId());
        request.close();
        assertEquals(Context.root(), Context.current());
    }

    @Test
    public void anExtractionNoTransactionClaimedDoesNotParentTheNextCarriersSpans() throws Exception {
        injector.extract(headers("00-" + TRACE + "-" + REMOTE + "-01"));
        // This transaction closes without any span using the extracted context; the next
        // extraction, from an empty carrier, must not reuse it.
        new TrackedTransaction("JmsListener").close();
        injector.extractMessagingContext(new HashMap<String, Object>());
        TracingTransaction next = new TracingTransaction("JmsListener", "Listener", true, true);
        wrapper.startSpan(next, null, true, "CONSUMER");
        next.close();

        // The span gets neither the extracted trace id nor the remote span as its parent.
        assertNotEquals(TRACE, field(span("JmsListener"), "trace"));
        assertEquals("0000000000000000", field(span("JmsListener"), "parent"));
        assertEquals(Context.root(), Context.current());
    }

    @Test
    public void anExtractedContextStaysTheParentWhenTheMessageCarriesNone() throws Exception {
        TracingTransaction poll = new TracingTransaction("KafkaPoll", "Poll", true, true);
        Span pollSpan = (Span) wrapper.startSpan(poll, null, false, null);
        // Extracts a context that holds the poll's own span; the extraction from an empty message
        // map that follows must not replace it.
        injector.extract(Context.root().with(pollSpan));
        injector.extractMessagingContext(new HashMap<String, Object>());
        ITransaction consume = new TransactionFactoryImpl().createTracingTransaction("KafkaConsumer", "Consumer", true, true);
        wrapper.startSpan(consume, null, true, "CONSUMER");
        consume.close();

        // The consumer span is expected to be parented by the poll span, not to start a fresh
        // trace.
        assertEquals(pollSpan.getSpanContext().getSpanId(), field(span("KafkaConsumer"), "parent"));
        assertEquals(Context.root(), Context.current());
        poll.close();
    }

    @Test
    public void aTrappedThrowableMarksTheSpanAsError() throws Exception {
        TracingTransaction txn = new TracingTransaction("RabbitPublish", "Publish", true, true);
        wrapper.startSpan(txn, null, true, "PRODUCER");
        // A throwable trapped before close is expected to show in the span as status ERROR with a
        // single exception event.
        txn.setTrappedThrowable(new IllegalStateException("refused"));
        txn.close();

        String span = span("RabbitPublish");
        assertEquals("ERROR", field(span, "status"));
        assertEquals("[exception]", field(span, "events"));
    }

    @Test
    public void aSyntheticTransactionsSpanKeepsItsTimings() throws Exception {
        long start = System.currentTimeMillis() - 5000;
        // The timings are given, not measured: a start 5000 ms in the past, an end 250 ms later,
        // and 250000000 nanoseconds, which is also 250 ms.
        ITransaction poll = new TransactionFactoryImpl().createSyntheticTracingTransaction("KafkaSyntheticPoll", "Poll", true, start, start + 250, 0, 250000000L);
        wrapper.startSpan(poll, null, false, null);
        // Closing with the synthetic timings keeps the logged duration at 250 ms, not the wall
        // time since start; the span is not left current afterwards.
        poll.closeAndRespectSyntheticTimings();

        assertEquals("250", field(span("KafkaSyntheticPoll"), "duration"));
        assertFalse(Span.current().getSpanContext().isValid());
    }

    private static Map<String, Object> headers(String traceparent) {
        Map<String, Object> headers = new HashMap<>();
        // The header value is stored as bytes, so the test expects the extractor to read a
        // byte-array value.
        headers.put("traceparent", traceparent.getBytes());
        return headers;
    }

    /** The last line of the spans log for a span of that name. */
    private static String span(String name) throws Exception {
        File log = new File(FusionLoggerServiceHook.getLogFolder(), SpanLogExporter.SPANS_LOG + ".log");
        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        // Scans from the end so that a name logged by an earlier test or step yields its newest
        // line.
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).contains("\tname=" + name + "\t")) {
                return lines.get(i);
            }
        }
        throw new AssertionError("no span " + name + " in " + lines);
    }

    private static String field(String line, String key) {
        // Returns the text after the first field starting with "key="; a missing key fails the
        // test instead of returning null.
        for (String field : line.split("\t")) {
            if (field.startsWith(key + "=")) {
                return field.substring(key.length() + 1);
            }
        }
        throw new AssertionError("no " + key + " in " + line);
    }
}
