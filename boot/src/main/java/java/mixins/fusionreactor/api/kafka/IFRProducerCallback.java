package java.mixins.fusionreactor.api.kafka;

import java.management.fusionreactor.ITransaction;

/**
 * The contract of the agent's wrapper of a send's Callback: it is handed the send's transaction, which it
 * closes when the send completes, and the caller's trace context, under which it runs the user's callback.
 */
public interface IFRProducerCallback {
    void setTransaction(ITransaction transaction);

    void setParentContext(Object parentContext);
}
