/*
 * Drives an in-VM ActiveMQ broker through the jakarta JMS API while the agent is loaded, then
 * checks the lines the agent wrote to transaction.log and spans.log. The single test sends two
 * text messages to queue it.orders, takes the first with a blocking receive, lets OrderListener
 * get the second, and makes one empty receive on it.empty; only then does it read the logs. The
 * logs are read through transactions, which waits until the listener's transaction line is present
 * and then counts the lines of one sub-flavour. The trace check splits the traceparent that the
 * send put into the message and looks for a span in spans.log with that trace and that parent.
 */
package com.valbevan.it.jms;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

import jakarta.jms.Connection;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Runs in a JVM started with -javaagent: the packaged agent, with every JMS class matched, for jakarta. */
public class JmsJakartaIT {

    /**
     * Passes each delivered message to the test thread through a queue that holds one message. The
     * test expects the agent to record onMessage as a transaction named after this class.
     */
    public static class OrderListener implements MessageListener {
        final BlockingQueue<Message> taken = new ArrayBlockingQueue<>(1);

        @Override
        public void onMessage(Message message) {
            taken.add(message);
        }
    }

    @Test
    public void sendReceiveAndListenerAreRecorded() throws Exception {
        Connection connection = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false").createConnection();
        try {
            // The connection must be started before the receive or the listener can get any
            // message.
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue("it.orders");
            MessageProducer producer = session.createProducer(queue);
            // Two messages are sent so that the blocking receive can take one and the listener can
            // take the other.
            producer.send(session.createTextMessage("one"));
            producer.send(session.createTextMessage("two"));

            MessageConsumer consumer = session.createConsumer(queue);
            Message received = consumer.receive(5000);
            assertNotNull(received);
            // This consumer is closed before the listener's consumer is created, so the remaining
            // message goes to the listener.
            consumer.close();

            OrderListener listener = new OrderListener();
            // The listener uses a separate session because a session that has a message listener
            // cannot also serve the synchronous receive made on session below.
            connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue).setMessageListener(listener);
            // Waits up to 10 seconds for the listener thread to hand over its message; a timeout
            // returns null, which fails the next assertion.
            Message heard = listener.taken.poll(10, TimeUnit.SECONDS);
            assertNotNull(heard);

            // ConsumerReceive is counted as exactly 1 below, so this empty receive must not leave
            // a ConsumerReceive transaction in the log.
            assertNull(session.createConsumer(session.createQueue("it.empty")).receive(200));

            String traceparent = received.getStringProperty("traceparent");
            assertNotNull("the send put the trace context into the message", traceparent);

            // This is the transaction name the agent is expected to use, for example
            // com.valbevan.it.jms.JmsJakartaIT$OrderListener.onMessage().
            String listenerName = OrderListener.class.getName() + ".onMessage()";
            // Each of the two sends must produce its own ProducerSend line. The messageId field is
            // only checked for presence, because the sent messages' ids are not kept here.
            List<String> sends = transactions("ProducerSend", 2, listenerName);
            for (String send : sends) {
                assertTrue(send, send.contains("\tdescription=JMS - ProducerSend - queue - it.orders\t"));
                assertTrue(send, send.contains("destinationName=it.orders, destinationKind=queue, isTemporaryDestination=false, conversationId=null, messageId="));
            }

            String receive = transactions("ConsumerReceive", 1, listenerName).get(0);
            assertTrue(receive, receive.contains("\tdescription=JMS - ConsumerReceive - queue - it.orders\t"));
            assertTrue(receive, receive.contains("messageId=" + received.getJMSMessageID() + "}"));
            assertTrue(receive, receive.contains("__txn_hc_ignore"));
            // 00-<trace id>-<id of the send's span>-<flags>
            String[] sent = traceparent.split("-");
            // spans.log is read once with no retry, after transactions has already waited for the
            // listener line. A span line with trace=sent[1] and parent=sent[2] shows that the
            // receive joined the producer's trace.
            List<String> spans = Files.readAllLines(new File(System.getProperty("it.log.dir"), "spans.log").toPath(), StandardCharsets.UTF_8);
            assertTrue("the receive span continues the producer's trace:\n" + String.join("\n", spans),
                    spans.stream().anyMatch(l -> l.contains("\ttrace=" + sent[1] + "\t") && l.contains("\tparent=" + sent[2] + "\t")));

            String listened = transactions("ListenerReceive", 1, listenerName).get(0);
            assertTrue(listened, listened.contains("\tname=" + listenerName + "\t"));
            assertTrue(listened, listened.contains("\tdescription=JMS - ListenerReceive - queue - it.orders\t"));
            assertTrue(listened, listened.contains("messageId=" + heard.getJMSMessageID() + "}"));
        } finally {
            connection.close();
        }
    }

    /** The JMS transactions of one sub-flavour, once the listener's transaction has been written. */
    private static List<String> transactions(String subFlavour, int expected, String awaitedName) throws Exception {
        File log = new File(System.getProperty("it.log.dir"), "transaction.log");
        long deadline = System.currentTimeMillis() + 10_000;
        List<String> lines = new ArrayList<>();
        // Re-reads the whole log every 100 ms for up to 10 seconds. lines is reset to empty unless
        // some line carries the awaited name, so the loop ends either when that name appears or at
        // the deadline with lines still empty.
        while (lines.isEmpty() && System.currentTimeMillis() < deadline) {
            // While the file does not exist, lines stays empty and the loop sleeps again.
            lines = log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : lines;
            if (lines.stream().noneMatch(l -> l.contains("\tname=" + awaitedName + "\t"))) {
                lines = new ArrayList<>();
                Thread.sleep(100);
            }
        }
        List<String> matching = new ArrayList<>();
        for (String line : lines) {
            // The tabs on both sides make the pattern match whole fields only.
            if (line.contains("\tflavour=JMS\tsubflavour=" + subFlavour + "\t")) {
                matching.add(line);
            }
        }
        // After a timeout, lines is empty and this fails with 0 found. On any other mismatch, the
        // failure message is the whole log.
        assertEquals(String.join("\n", lines), expected, matching.size());
        return matching;
    }
}
