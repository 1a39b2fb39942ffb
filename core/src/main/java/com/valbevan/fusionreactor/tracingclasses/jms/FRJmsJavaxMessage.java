/*
 * Javax JMS counterpart of FRJmsJakartaMessage, with the same logic against the javax.jms types.
 * It wraps a message for IFRJmsMessage, works out the destination in the constructor from the
 * message or the fallback argument, and keeps the name, kind and temporary flag fixed afterwards.
 * Calls into the message swallow failures and give null, an empty list or no effect, while
 * getObjectProperty lets its exception reach the caller.
 */
package com.valbevan.fusionreactor.tracingclasses.jms;

import java.mixins.fusionreactor.api.jms.IFRJmsMessage;
import java.util.Collections;
import java.util.List;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

public class FRJmsJavaxMessage implements IFRJmsMessage {

    private final Message delegate;
    private final String destinationName;
    private final String destinationKind;
    private final boolean isTemporaryDestination;
    private static final String TIBCO_TMP_PREFIX = "$TMP$";


    /**
     * delegateMessage is cast to javax.jms.Message up front; destination is cast only when the
     * message returns no JMSDestination or throws while fetching it.
     */
    public FRJmsJavaxMessage(Object delegateMessage, Object destination) {
        this.delegate = (Message) delegateMessage;
        Destination jmsDestination = null;
        try {
            jmsDestination = this.delegate.getJMSDestination();
        } catch (final Throwable ignored) {
        }
        // With neither source available, the name and kind become "unknown" and the flag false.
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
            // A name beginning with "$TMP$" marks the queue temporary even when it is not a
            // TemporaryQueue; a name lookup that threw gives "unknown", which is not temporary.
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
        try {
            // Properties of a received message are read-only in JMS, so this write can fail there
            // and is then ignored.
            this.delegate.setStringProperty(key, value);
        } catch (final Exception ignored) {
        }
    }

    @Override
    public List<String> getPropertyNames() {
        try {
            // Collections.list copies the property-name Enumeration into a new list; any failure
            // yields an immutable empty list.
            return Collections.list(this.delegate.getPropertyNames());
        } catch (final Exception ignored) {
            return Collections.emptyList();
        }
    }

    @Override
    public Object getObjectProperty(final String propName) throws Exception {
        return this.delegate.getObjectProperty(propName);
    }

    /**
     * Falls back to "unknown" when the provider throws while reading the name.
     */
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
