/*
 * Checks how FRJmsJavaxMessage picks the destination it reports: the message's own destination
 * first, then the one passed to the constructor, and "unknown" when neither exists. JMS objects
 * are built as dynamic proxies, so each test states only the one getter it needs.
 */
package com.valbevan.fusionreactor.tracingclasses.jms;

import org.junit.Test;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TemporaryTopic;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FRJmsJavaxMessageTest {

    /** A JMS object of the given type whose getters answer from the given value (null otherwise). */
    private static <T> T jms(Class<T> type, String getter, Object value) {
        // Each call on the proxy returns value when the method name equals getter and null
        // otherwise; a name such as "none" matches nothing, so every getter answers null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getName().equals(getter) ? value : null));
    }

    @Test
    public void theMessagesOwnDestinationWinsOverThePassedOne() {
        Message message = jms(Message.class, "getJMSDestination", jms(TemporaryTopic.class, "getTopicName", "replies"));
        FRJmsJavaxMessage wrapped = new FRJmsJavaxMessage(message, jms(Queue.class, "getQueueName", "orders"));

        assertEquals("topic", wrapped.getDestinationKind());
        assertEquals("replies", wrapped.getDestinationName());
        // Temporary because the destination is a TemporaryTopic, though its name has no special
        // form.
        assertTrue(wrapped.isTemporaryDestination());
    }

    @Test
    public void withoutOneOnTheMessageThePassedDestinationIsUsedAndTmpNamesAreTemporary() {
        // The message returns no destination, so the queue is used; its $TMP$ name is what the
        // test expects to mark it temporary.
        FRJmsJavaxMessage wrapped = new FRJmsJavaxMessage(jms(Message.class, "none", null), jms(Queue.class, "getQueueName", "$TMP$.reply"));

        assertEquals("queue", wrapped.getDestinationKind());
        assertEquals("$TMP$.reply", wrapped.getDestinationName());
        assertTrue(wrapped.isTemporaryDestination());
    }

    @Test
    public void withNoDestinationAtAllItIsUnknown() {
        FRJmsJavaxMessage wrapped = new FRJmsJavaxMessage(jms(Message.class, "none", null), null);

        assertEquals("unknown", wrapped.getDestinationKind());
        assertEquals("unknown", wrapped.getDestinationName());
        assertFalse(wrapped.isTemporaryDestination());
    }
}
