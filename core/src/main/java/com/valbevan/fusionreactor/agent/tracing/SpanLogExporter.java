/*
 * Formats each ended span as one tab-separated line and writes it through the agent logger to the
 * "spans" log. export logs synchronously and reports success once every span is written. flush and
 * shutdown have nothing buffered, so they succeed at once.
 */
package com.valbevan.fusionreactor.agent.tracing;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.data.EventData;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Writes each ended span as one line to the "spans" agent log ({@code <log dir>/spans.log}):
 * {@code span\tname=..\tkind=..\ttrace=..\tid=..\tparent=..\tstatus=..\tduration=..\tattributes={k=v, ...}\tevents=[...]},
 * attributes sorted by key.
 */
public class SpanLogExporter implements SpanExporter {
    /**
     * Log name handed to the agent logger for every span line.
     */
    public static final String SPANS_LOG = "spans";

    @Override
    public CompletableResultCode export(Collection<SpanData> spans) {
        for (SpanData span : spans) {
            FusionLoggerServiceHook.getLogger().log(SPANS_LOG, Level.INFO, format(span));
        }
        return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode flush() {
        return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode shutdown() {
        return CompletableResultCode.ofSuccess();
    }

    static String format(SpanData span) {
        // A TreeMap orders attributes by key name, so spans with equal attributes print identical
        // attribute text.
        Map<String, Object> attributes = new TreeMap<>();
        for (Map.Entry<AttributeKey<?>, Object> attribute : span.getAttributes().asMap().entrySet()) {
            attributes.put(attribute.getKey().getKey(), attribute.getValue());
        }
        List<String> events = new ArrayList<>();
        for (EventData event : span.getEvents()) {
            // Only event names are kept; event attributes and timestamps are not logged.
            events.add(event.getName());
        }
        StringBuilder line = new StringBuilder("span");
        field(line, "name", span.getName());
        field(line, "kind", span.getKind());
        field(line, "trace", span.getTraceId());
        field(line, "id", span.getSpanId());
        field(line, "parent", span.getParentSpanId());
        field(line, "status", span.getStatus().getStatusCode());
        // Nanoseconds are truncated to whole milliseconds: a span from 1,000,000 ns to 3,999,999
        // ns logs duration=2.
        field(line, "duration", (span.getEndEpochNanos() - span.getStartEpochNanos()) / 1000000L);
        field(line, "attributes", attributes);
        field(line, "events", events);
        return line.toString();
    }

    private static void field(StringBuilder line, String key, Object value) {
        // Newlines and tabs inside a value become spaces, so each span stays on one line and tabs
        // only separate fields. A null value prints as "null".
        line.append('\t').append(key).append('=').append(String.valueOf(value).replace('\n', ' ').replace('\t', ' '));
    }
}
