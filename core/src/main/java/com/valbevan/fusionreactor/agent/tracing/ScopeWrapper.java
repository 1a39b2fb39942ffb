package com.valbevan.fusionreactor.agent.tracing;

import io.opentelemetry.context.Scope;

import java.management.fusionreactor.IScopeWrapper;

/**
 * An OpenTelemetry scope handed to boot-loaded code. It closes once, and only on the thread that opened
 * it: closing on another thread would reset that thread's current context instead.
 */
public class ScopeWrapper implements IScopeWrapper {
    private final Scope scope;
    private final Thread thread = Thread.currentThread();
    private boolean closed;

    public ScopeWrapper(Scope scope) {
        this.scope = scope;
    }

    @Override
    public void close() {
        if (!closed && thread == Thread.currentThread()) {
            closed = true;
            scope.close();
        }
    }
}
