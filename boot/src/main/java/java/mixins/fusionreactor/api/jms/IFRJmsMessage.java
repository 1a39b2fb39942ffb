package java.mixins.fusionreactor.api.jms;

import java.util.List;

/**
 * A JMS message (javax or jakarta) as the agent sees it: the decorators in tracingclasses.jms wrap
 * the application's message, and the trace injector reads and writes its string properties.
 */
public interface IFRJmsMessage {
    /** The queue or topic name, or "unknown". */
    String getDestinationName();

    /** "queue", "topic" or "unknown". */
    String getDestinationKind();

    boolean isTemporaryDestination();

    /** The JMS correlation id, or null. */
    String getConversationId();

    /** The JMS message id, or null. */
    String getMessageId();

    /** Sets a string property of the message (a trace context header). */
    void injectPropagation(String key, String value);

    List<String> getPropertyNames();

    Object getObjectProperty(String propName) throws Exception;
}
