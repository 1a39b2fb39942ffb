/*
 * Adapts a Jakarta JMS message to IFRJmsMessage so tracing code can read its destination, ids and
 * properties and add propagation values. The constructor resolves the destination once, preferring
 * the message's own JMSDestination and falling back to the destination argument. It then
 * classifies it as queue, topic or unknown and caches the name, kind and temporary flag in final
 * fields. Methods that reach into the message catch exceptions and return null, an empty list or
 * nothing, except getObjectProperty.
 */
package com.valbevan.fusionreactor.tracingclasses.jms;

import jakarta.jms.Destination;
import jakarta.jms.Message;
import jakarta.jms.Queue;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.TemporaryTopic;
import jakarta.jms.Topic;

import java.mixins.fusionreactor.api.jms.IFRJmsMessage;
import java.util.Collections;
import java.util.List;

public class FRJmsJakartaMessage implements IFRJmsMessage {

    private final Message delegate;
    private final String destinationName;
    private final String destinationKind;
    private final boolean isTemporaryDestination;

    private static final String TIBCO_TMP_PREFIX = "$TMP$";


    /**
     * delegateMessage must be a jakarta.jms.Message; destination is cast to Destination only when
     * the message reports none, so a wrong type there fails only on that path.
     */
    public FRJmsJakartaMessage(Object delegateMessage, Object destination) {
        this.delegate = (Message) delegateMessage;
        Destination jmsDestination = null;
        try {
            // Catching Throwable means any failure here, not just a JMSException, falls back to
            // the destination argument.
            jmsDestination = this.delegate.getJMSDestination();
        } catch (final Throwable ignored) {
        }
        if (jmsDestination == null) {
            if (destination == null) {
                this.destinationKind = "unknown";
                this.destinationName = "unknown";
                this.isTemporaryDestination = false;
                return;
            }
            jmsDestination = (Destination) destination;
        }
        if (jmsDestination instanceof Queue) {
            this.destinationKind = "queue";
            this.destinationName = getQueueName((Queue) jmsDestination);
            // Temporary if it is a TemporaryQueue or its name has the "$TMP$" prefix, so a plain
            // Queue named "$TMP$.reply" also counts.
            this.isTemporaryDestination = jmsDestination instanceof TemporaryQueue || this.destinationName.startsWith(TIBCO_TMP_PREFIX);
        } else if (jmsDestination instanceof Topic) {
            this.destinationKind = "topic";
            this.destinationName = getTopicName((Topic) jmsDestination);
            this.isTemporaryDestination = jmsDestination instanceof TemporaryTopic || this.destinationName.startsWith(TIBCO_TMP_PREFIX);
        } else {
            this.destinationKind = "unknown";
            this.destinationName = "unknown";
            this.isTemporaryDestination = false;
        }
    }

    @Override
    public String getDestinationName() {
        return this.destinationName;
    }

    @Override
    public String getDestinationKind() {
        return this.destinationKind;
    }

    @Override
    public boolean isTemporaryDestination() {
        return isTemporaryDestination;
    }

    /**
     * The JMS correlation ID serves as the conversation id, and it is null when reading it throws.
     */
    @Override
    public String getConversationId() {
        try {
            return this.delegate.getJMSCorrelationID();
        } catch (final Exception ignored) {
            return null;
        }
    }

    @Override
    public String getMessageId() {
        try {
            return this.delegate.getJMSMessageID();
        } catch (final Exception ignored) {
            return null;
        }
    }

    @Override
    public void injectPropagation(final String key, final String value) {
        // A failed set, for example on a received message whose properties are read-only, is
        // silently dropped.
        try {
            this.delegate.setStringProperty(key, value);
        } catch (final Exception ignored) {
        }
    }

    @Override
    public List<String> getPropertyNames() {
        try {
            return Collections.list(this.delegate.getPropertyNames());
        } catch (final Exception ignored) {
            return Collections.emptyList();
        }
    }

    @Override
    public Object getObjectProperty(final String propName) throws Exception {
        // Exceptions propagate to the caller here, unlike the other accessors.
        return this.delegate.getObjectProperty(propName);
    }

    private String getQueueName(final Queue queue) {
        try {
            return queue.getQueueName();
        } catch (final Exception ignored) {
        }
        return "unknown";
    }

    private String getTopicName(final Topic topic) {
        try {
            return topic.getTopicName();
        } catch (final Exception ignored) {
        }
        return "unknown";
    }
}
