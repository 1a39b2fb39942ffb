package java.management.fusionreactor;

public interface ITraceAPIWrapper {
    /**
     * Starts the span of a transaction (the agent's transaction or an {@link ITransaction}); a null parent
     * context means the current one; a null kind means internal. Returns the span.
     */
    Object startSpan(Object transaction, Object parentContext, boolean makeCurrent, String spanKind);

    Object getCurrentContext();

    boolean shouldPropagateContext(Object context);

    IScopeWrapper makeSpanCurrent(Object span);

    IScopeWrapper makeContextCurrent(Object context);

    /** The span started for that transaction, or null. */
    ITrackedSpan getTrackedSpan(Object transaction);
}
