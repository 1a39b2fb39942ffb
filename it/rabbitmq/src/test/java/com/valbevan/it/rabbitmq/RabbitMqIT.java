/*
 * Starts an embedded Qpid Broker-J from a JSON config written on the fly and talks to it with the
 * RabbitMQ Java client, then reads transaction.log and spans.log to check what the agent recorded.
 * Three messages are published to one queue; one is fetched with basicGet and the other two reach
 * a consumer, and the traceparent header on each is kept in contexts. A second connection calls
 * basicGet on a missing queue to produce an error transaction. transactions() polls the log for up
 * to ten seconds, so entries written after the calls return are still found.
 */
package com.valbevan.it.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;
import org.apache.qpid.server.SystemLauncher;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Runs in a JVM started with -javaagent: the packaged agent, against an embedded Qpid Broker-J on loopback. */
public class RabbitMqIT {

    @Test
    public void publishGetAndConsumeAreRecorded() throws Exception {
        // The socket only finds a free port and is closed at once, so the broker can bind that
        // port.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The config file and the broker's work folder both live under target/qpid-work.
        File work = new File("target/qpid-work");
        work.mkdirs();
        File config = new File(work, "config.json");
        // One Plain provider with user guest/guest, matching the client's default credentials; one
        // AMQP port on loopback at the chosen port, with a default alias; and one in-memory
        // virtual host node marked as the default.
        Files.write(config.toPath(), ("{\"name\":\"it\",\"modelVersion\":\"8.0\","
                + "\"authenticationproviders\":[{\"name\":\"plain\",\"type\":\"Plain\",\"secureOnlyMechanisms\":[],"
                + "\"users\":[{\"name\":\"guest\",\"type\":\"managed\",\"password\":\"guest\"}]}],"
                + "\"ports\":[{\"name\":\"AMQP\",\"port\":" + port + ",\"bindingAddress\":\"127.0.0.1\",\"authenticationProvider\":\"plain\","
                + "\"virtualhostaliases\":[{\"name\":\"defaultAlias\",\"type\":\"defaultAlias\"}]}],"
                + "\"virtualhostnodes\":[{\"name\":\"default\",\"type\":\"Memory\",\"defaultVirtualHostNode\":\"true\","
                + "\"virtualHostInitialConfiguration\":\"{\\\"type\\\":\\\"Memory\\\"}\"}]}").getBytes(StandardCharsets.UTF_8));
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("type", "Memory");
        attributes.put("initialConfigurationLocation", config.toURI().toString());
        // The broker's work folder is passed through the context map as qpid.work_dir.
        attributes.put("context", Collections.singletonMap("qpid.work_dir", work.getAbsolutePath()));
        attributes.put("startupLoggedToSystemOut", false);
        SystemLauncher broker = new SystemLauncher();
        broker.startup(attributes);

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setPort(port);
        // A blocking queue because handleDelivery runs on the client's own thread; the test waits
        // on it with poll.
        LinkedBlockingQueue<String> delivered = new LinkedBlockingQueue<>();
        List<String> contexts = new ArrayList<>();
        try {
            try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
                // Non-durable, non-exclusive and not auto-deleted; this call is later expected as
                // the queueDeclare transaction.
                channel.queueDeclare("it.orders", false, false, false, null);
                // deliveryMode 2 should appear as delivery-mode=2 in the publish properties, and
                // the shop header is later expected next to traceparent on each delivery.
                AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().deliveryMode(2).timestamp(new Date())
                        .headers(Collections.<String, Object>singletonMap("shop", "north")).build();
                for (int i = 1; i <= 3; i++) {
                    // the first one, got below, has no properties: the context makes them
                    channel.basicPublish("", "it.orders", i == 1 ? null : props, ("order-" + i).getBytes(StandardCharsets.UTF_8));
                }
                // autoAck true; this takes the first message, published with no properties, so its
                // traceparent header is the one the agent added.
                GetResponse got = channel.basicGet("it.orders", true);
                channel.basicConsume("it.orders", true, new DefaultConsumer(channel) {
                    @Override
                    public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                        // Records the traceparent header that arrived with each delivered message.
                        delivered.add(String.valueOf(properties.getHeaders().get("traceparent")));
                    }
                });
                for (int i = 0; i < 2; i++) {
                    // Two deliveries are expected, the second and third messages; poll waits up to
                    // ten seconds for each.
                    contexts.add(delivered.poll(10, TimeUnit.SECONDS));
                }
                contexts.add(String.valueOf(got.getProps().getHeaders().get("traceparent")));
            }
            // A separate connection is used because the failing call closes it; abort() ends it
            // without throwing.
            Connection other = factory.newConnection();
            try {
                other.createChannel().basicGet("it.missing", true);
                fail("the broker has no such queue");
            } catch (IOException expected) {
                // and Qpid closes the connection
            } finally {
                other.abort();
            }
        } finally {
            broker.shutdown();
        }

        // The broker address as it leads each recorded properties map.
        String server = "host=127.0.0.1, port=" + port;
        List<String> publishes = transactions("basicPublish", 3);
        for (String publish : publishes) {
            assertTrue(publish, publish.contains("\tdescription=basicPublish AMQChannel(amqp://guest@127.0.0.1:" + port + "/,1)\t"));
            // payload-size-bytes=7 because each body "order-N" is seven ASCII bytes; only the
            // first publish, sent with null properties, lacks delivery-mode, found by comparing
            // the line's identity with the first element.
            assertTrue(publish, publish.contains("{" + server + ", exchange=<default>, routing-key=it.orders, payload-size-bytes=7, command=basic.publish"
                    + (publish == publishes.get(0) ? "}" : ", delivery-mode=2}")));
        }
        List<String> gets = transactions("basicGet", 2);
        // The two gets are expected in log order: the one that fetched from it.orders, then the
        // failed one on it.missing.
        assertTrue(gets.get(0), gets.get(0).contains("\terror=false\t") && gets.get(0).contains("{" + server + ", queue=it.orders, command=basic.get, exchange=<default>}"));
        assertTrue(gets.get(1), gets.get(1).contains("\terror=true\tthrowable=java.io.IOException") && gets.get(1).contains(", queue=it.missing, command=basic.get}"));
        // the command pointcut names the protocol method of the other channel calls
        String declare = transactions("queueDeclare", 1).get(0);
        assertTrue(declare, declare.contains("{" + server + ", command=queue.declare}"));

        for (String delivery : transactions("handleDelivery", 2)) {
            assertTrue(delivery, delivery.contains("\tdescription=handleDelivery it.orders\t"));
            // The header map must hold shop=north and a traceparent of the form 00-trace-span-01;
            // queue-time is any run of digits.
            assertTrue(delivery, delivery.matches(".*\tproperties=\\{exchange=<default>, routing-key=it.orders, payload-size-bytes=7, queue=it.orders,"
                    + " queue-time=\\d+, command=basic.deliver, headers=\\{shop=north, traceparent=00-\\w+-\\w+-01}}\t.*"));
        }
        // the context of each PRODUCER span travels in the message headers; each delivery's CONSUMER span continues it
        List<String> spans = Files.readAllLines(new File(System.getProperty("it.log.dir"), "spans.log").toPath(), StandardCharsets.UTF_8);
        String all = String.join("\n", spans);
        assertEquals(all, 4, spans.stream().filter(l -> l.contains("\tname=RabbitMQ\tkind=CLIENT\t")).count()); // declare, two gets, consume
        for (int i = 0; i < contexts.size(); i++) {
            // A traceparent splits on '-' into version, trace id, parent span id and flags; for
            // example 00-abc-def-01 gives trace abc and span def.
            String[] sent = contexts.get(i).split("-");
            assertTrue(contexts.get(i) + "\n" + all, spans.stream().anyMatch(l -> l.contains("\tkind=PRODUCER\ttrace=" + sent[1] + "\tid=" + sent[2] + "\t")));
            // the first two were delivered to the consumer, the last one was got
            assertTrue(contexts.get(i) + "\n" + all, i == 2
                    || spans.stream().anyMatch(l -> l.contains("\tkind=CONSUMER\ttrace=" + sent[1] + "\t") && l.contains("\tparent=" + sent[2] + "\t")));
        }
    }

    /** The RabbitMQ transactions of one sub-flavour, once that many have been written. */
    private static List<String> transactions(String subFlavour, int expected) throws Exception {
        // The loop rereads the log every 100 ms until at least the expected count of matching
        // lines is found or ten seconds pass; a missing file keeps the previous lines. The final
        // assertEquals also fails on too many matches and prints the whole log.
        File log = new File(System.getProperty("it.log.dir"), "transaction.log");
        List<String> matching = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        for (long deadline = System.currentTimeMillis() + 10_000; matching.size() < expected && System.currentTimeMillis() < deadline; Thread.sleep(100)) {
            lines = log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : lines;
            matching.clear();
            for (String line : lines) {
                if (line.contains("\tflavour=RabbitMQ\tsubflavour=" + subFlavour + "\t")) {
                    matching.add(line);
                }
            }
        }
        assertEquals(String.join("\n", lines), expected, matching.size());
        return matching;
    }
}
