/*
 * Wraps a Kafka producer callback: on completion it records any error on the send's transaction,
 * closes it, and then runs the wrapped callback. The transaction and parent context take effect
 * only if set through the setters before completion. With both a parent context and the traces API
 * present, the delegate runs inside a scope that makes that context current and is closed when the
 * delegate returns or throws.
 */
package com.valbevan.fusionreactor.tracingclasses.kafka;

import java.management.fusionreactor.IScopeWrapper;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.kafka.IFRProducerCallback;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;

public class FRProducerCallback implements Callback, IFRProducerCallback {
    private final Callback delegate;
    private ITransaction transaction;
    private Object parentContext;

    public FRProducerCallback(Object delegate) {
        // The argument is cast to Callback, so any other type fails here with ClassCastException.
        this.delegate = (Callback) delegate;
    }

    @Override
    public void onCompletion(final RecordMetadata recordMetadata, final Exception e) {
        // Close the transaction before invoking the delegate, which may run for an indeterminate time.
        if (transaction != null) {
            if (e != null) {
                transaction.setTrappedThrowable(e);
            }
            transaction.close();
        }

        // A null delegate is allowed; the transaction above is still closed.
        if (delegate == null) {
            return;
        }

        // Only make the parent context current when one was set and tracing is available.
        final ITraceAPIWrapper tracesAPIWrapper;
        if (parentContext != null && (tracesAPIWrapper = Management.getTracesAPIWrapper()) != null) {
            try (final IScopeWrapper scope = tracesAPIWrapper.makeContextCurrent(parentContext)) {
                delegate.onCompletion(recordMetadata, e);
            }
        }
        else {
            delegate.onCompletion(recordMetadata, e);
        }
    }


    public void setTransaction(ITransaction txn) {
        transaction = txn;
    }

    public void setParentContext(Object parentContext) {
        this.parentContext = parentContext;
    }
}
