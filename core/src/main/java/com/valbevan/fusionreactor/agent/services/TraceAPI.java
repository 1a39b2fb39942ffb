/*
 * Answers for the span current on the calling thread. With no active span, both answers come from
 * OpenTelemetry's invalid span rather than from an exception.
 */
package com.valbevan.fusionreactor.agent.services;

import com.valbevan.fusionreactor.plugin.observability.api.trace.ITraceAPI;

import io.opentelemetry.api.trace.Span;

/**
 * The agent's {@link ITraceAPI}: the thread's current OpenTelemetry span.
 */
public class TraceAPI implements ITraceAPI {

    @Override
    public boolean isSampled() {
        return Span.current().getSpanContext().isSampled();
    }

    @Override
    public String getTraceID() {
        return Span.current().getSpanContext().getTraceId();
    }
}
