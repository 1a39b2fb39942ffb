package com.valbevan.fusionreactor.plugin.observability.api.trace;

/**
 * The current trace, as plugins see it. The agent registers it as an OSGi service over its tracing.
 */
public interface ITraceAPI {
    /** True when the thread's current span belongs to a sampled trace. */
    boolean isSampled();

    /** The trace id (32 hex digits) of the thread's current span. */
    String getTraceID();
}
