package com.valbevan.fusionreactor.agent.tracing;

import io.opentelemetry.api.trace.Span;

import java.management.fusionreactor.ITrackedSpan;

/**
 * The span of a transaction, as boot-loaded code and pointcuts update it.
 */
public class TrackedSpan implements ITrackedSpan {
    private final Span span;

    public TrackedSpan(Span span) {
        this.span = span;
    }

    @Override
    public void updateSpanName(String name) {
        if (name != null) {
            span.updateName(name);
        }
    }

    /** Whole numbers become long attributes, Float and Double double ones, Boolean boolean ones, the rest strings. */
    @Override
    public void setSpanAttribute(String key, Object value) {
        if (key == null || value == null) {
            return;
        }
        if (value instanceof Boolean) {
            span.setAttribute(key, (Boolean) value);
        } else if (value instanceof Double || value instanceof Float) {
            span.setAttribute(key, ((Number) value).doubleValue());
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            span.setAttribute(key, ((Number) value).longValue());
        } else {
            span.setAttribute(key, String.valueOf(value));
        }
    }
}
