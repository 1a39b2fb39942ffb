/*
 * Starts a combined KRaft broker and controller inside this JVM, sends five records through one
 * producer (the fifth after the producer is closed), and reads back the three that reached the
 * broker with one consumer group; the tests then read the agent's transaction.log and spans.log.
 * All producing and consuming happens once in produceAndConsume, so the tests only inspect the
 * logs and the consumed list and can run in any order. log splits each line into key=value fields
 * on tabs. transactions and spans filter those maps by flavour and sub-flavour or by name and
 * kind, and one picks the single entry that has a given description.
 */
package com.valbevan.fusionreactor.it.kafka;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.Time;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs in a JVM started with -javaagent: the packaged agent jar, against a KRaft broker started here on loopback.
 * Three records go to two topics (one with a null value, one with a W3C traceparent header), then a consumer group
 * polls them and iterates; the tests read the transactions and spans the agent logged.
 */
public class KafkaIT {
    /**
     * Trace id and parent span id for the traceparent header of record k1. The header test expects
     * the consumer span in this trace to have REMOTE_SPAN as its parent.
     */
    private static final String TRACE = "4bf92f3577b34da6a3ce929d0e0e4736";
    private static final String REMOTE_SPAN = "00f067aa0ba902b7";

    private static KafkaRaftServer broker;
    private static String address;
    /**
     * Filled by the polls in produceAndConsume. The linkage test casts each record to the agent's
     * mixin.
     */
    private static final List<ConsumerRecord<String, String>> consumed = new ArrayList<>();

    @BeforeClass
    public static void produceAndConsume() throws Exception {
        startBroker();
        try (Admin admin = Admin.create(clientProperties())) {
            admin.createTopics(Arrays.asList(new NewTopic("t1", 1, (short) 1), new NewTopic("t2", 1, (short) 1))).all().get(60, TimeUnit.SECONDS);
        }

        Properties producerProperties = clientProperties();
        producerProperties.put(ProducerConfig.CLIENT_ID_CONFIG, "it-producer");
        producerProperties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        producerProperties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        // The 2048-character value sent below exceeds this 1024-byte limit, so that send fails
        // inside the client.
        producerProperties.put(ProducerConfig.MAX_REQUEST_SIZE_CONFIG, 1024);
        // the callback closes the transaction; it comes after send returned and the advice added the partition
        producerProperties.put(ProducerConfig.LINGER_MS_CONFIG, 20);
        KafkaProducer<String, String> producer = new KafkaProducer<>(producerProperties);
        try {
            // Four callbacks are expected: three for successful sends and one for the oversized
            // record, whose callback receives the exception.
            CountDownLatch done = new CountDownLatch(4);
            ProducerRecord<String, String> traced = new ProducerRecord<>("t1", "k1", "v1");
            // A W3C traceparent consists of version 00, the trace id, the parent span id, and
            // flags 01.
            traced.headers().add("traceparent", ("00-" + TRACE + "-" + REMOTE_SPAN + "-01").getBytes(StandardCharsets.UTF_8));
            producer.send(traced, (metadata, e) -> done.countDown());
            // A null value makes a tombstone, which is expected as tombstone=true on both the
            // producer and the consumer side.
            producer.send(new ProducerRecord<>("t1", "k2", null), (metadata, e) -> done.countDown());
            producer.send(new ProducerRecord<>("t2", "k3", "v3"), (metadata, e) -> done.countDown());
            // past max.request.size: the callback gets a RecordTooLargeException
            producer.send(new ProducerRecord<>("t1", "big", "x".repeat(2048)), (metadata, e) -> done.countDown());
            assertTrue(done.await(60, TimeUnit.SECONDS));
        } finally {
            // The producer is closed here so that the next send throws.
            producer.close();
        }
        // The IllegalStateException is swallowed so that setup continues, and
        // failedSendTrapsItsException later checks the transaction for this send.
        try {
            // a send that throws: the advice closes the transaction
            producer.send(new ProducerRecord<>("t1", "closed", "v"), (metadata, e) -> { });
        } catch (IllegalStateException expected) {
        }

        Properties consumerProperties = clientProperties();
        consumerProperties.put(ConsumerConfig.CLIENT_ID_CONFIG, "it-consumer");
        consumerProperties.put(ConsumerConfig.GROUP_ID_CONFIG, "it-group");
        consumerProperties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        consumerProperties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        consumerProperties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        // Subscribes to both topics and polls in 200 ms steps until three records have arrived or
        // 60 s have passed. Several polls may each return some of the records.
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerProperties)) {
            consumer.subscribe(Arrays.asList("t1", "t2"));
            long deadline = System.currentTimeMillis() + 60000;
            while (consumed.size() < 3 && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
                    consumed.add(record);
                }
            }
        }
        // The three records are k1, k2, and k3, because big and closed never reached the broker.
        assertEquals(3, consumed.size());
    }

    @AfterClass
    public static void stopBroker() {
        if (broker != null) {
            broker.shutdown();
        }
    }

    @Test
    public void sendWithACallbackIsAProducerTransactionClosedByTheCallback() throws Exception {
        // one fails unless exactly one Producer transaction has this description.
        Map<String, String> k1 = one(transactions("Producer"), "Topic: t1, Key: k1");
        assertEquals("false", k1.get("error"));
        assertTrue(k1.get("internal"), k1.get("internal").contains("clientid=it-producer"));
        assertTrue(k1.get("internal"), k1.get("internal").contains("partition=0"));
        assertTrue(k1.get("internal"), k1.get("internal").contains("__txn_data_source=" + address));
        assertTrue(k1.get("properties"), k1.get("properties").contains("headers={traceparent=[00-" + TRACE));
        Map<String, String> k2 = one(transactions("Producer"), "Topic: t1, Key: k2");
        assertTrue(k2.get("internal"), k2.get("internal").contains("tombstone=true"));
        // There are five producer spans, one per send, including the two that failed: k1, k2, k3,
        // big, and closed.
        assertEquals(5, spans("PRODUCER").size());
    }

    @Test
    public void failedSendTrapsItsException() throws Exception {
        Map<String, String> big = one(transactions("Producer"), "Topic: t1, Key: big");
        // The oversized record's exception arrives through the callback, and the closed producer's
        // exception is thrown from send. Both must give error=true, with the exception class at
        // the start of throwable.
        assertEquals("true", big.get("error"));
        assertTrue(big.get("throwable"), big.get("throwable").startsWith("org.apache.kafka.common.errors.RecordTooLargeException"));
        Map<String, String> closed = one(transactions("Producer"), "Topic: t1, Key: closed");
        assertEquals("true", closed.get("error"));
        assertTrue(closed.get("throwable"), closed.get("throwable").startsWith("java.lang.IllegalStateException"));
    }

    @Test
    public void pollThatReturnedRecordsIsAConsumerPollTransaction() throws Exception {
        List<Map<String, String>> polls = transactions("ConsumerPoll");
        int t1 = 0;
        int t2 = 0;
        for (Map<String, String> poll : polls) {
            String description = poll.get("description");
            // Each description lists per-topic counts followed by the subscription, for example
            // "t1: 2 t2: 1 , Topics: [t1, t2]", with one digit per topic.
            assertTrue(description, description.matches("(t[12]: \\d )+, Topics: \\[t1, t2\\]"));
            // Counts are summed over all polls, so t1 must total 2 (k1 and k2) and t2 must total 1
            // (k3), however the polls split them.
            t1 += description.contains("t1: ") ? Integer.parseInt(description.replaceAll(".*t1: (\\d).*", "$1")) : 0;
            t2 += description.contains("t2: ") ? Integer.parseInt(description.replaceAll(".*t2: (\\d).*", "$1")) : 0;
            // The key groupdid is matched exactly as the agent writes it.
            assertTrue(poll.get("properties"), poll.get("properties").contains("groupdid=it-group"));
            assertTrue(poll.get("properties"), poll.get("properties").contains("node=" + address));
            assertTrue(poll.get("internal"), poll.get("internal").contains("clientid=it-consumer"));
            // __txn_pivot lists the assigned partitions in topic-partition form.
            assertTrue(poll.get("internal"), poll.get("internal").contains("__txn_pivot=[t1-0, t2-0]"));
        }
        assertEquals(2, t1);
        assertEquals(1, t2);
    }

    @Test
    public void eachIteratedRecordIsAConsumerTransactionLinkedToItsPoll() throws Exception {
        List<Map<String, String>> records = transactions("Consumer");
        Map<String, String> k2 = one(records, "TopicPartition: t1-0, RecordKey: k2");
        // k2 is the second record on t1, so it has offset 1. Its null value is reported as
        // value_size=-1.
        assertTrue(k2.get("internal"), k2.get("internal").contains("offset=1"));
        assertTrue(k2.get("internal"), k2.get("internal").contains("tombstone=true"));
        assertTrue(k2.get("internal"), k2.get("internal").contains("value_size=-1"));
        assertTrue(k2.get("internal"), k2.get("internal").contains("clientid=it-consumer"));
        assertTrue(k2.get("internal"), k2.get("internal").contains("__txn_data_source=" + address));
        Map<String, String> k3 = one(records, "TopicPartition: t2-0, RecordKey: k3");
        // k3's value v3 is two bytes long, so value_size is 2. queue_time only needs to be a
        // number.
        assertTrue(k3.get("internal"), k3.get("internal").matches(".*queue_time=\\d+, value_size=2.*"));

        // each record names the poll that returned it, and its span is a child of that poll's span
        List<String> pollIds = transactions("ConsumerPoll").stream().map(t -> t.get("id")).collect(Collectors.toList());
        // the poll links each record after it closed: further lines with the poll's id
        List<String> links = Arrays.asList(log("transaction.log").stream().filter(l -> pollIds.contains(l.get("id")))
                .map(l -> l.get("links")).collect(Collectors.joining()).split("\\D+"));
        // The poll lines' links fields are joined and split on non-digits to give the linked ids.
        // Every Consumer transaction's id must be among them.
        assertTrue(links.toString(), records.stream().allMatch(r -> links.contains(r.get("id"))));
        for (ConsumerRecord<String, String> record : consumed) {
            // The cast works only if the agent made ConsumerRecord implement the mixin; otherwise
            // a ClassCastException fails the test.
            java.mixins.fusionreactor.api.kafka.ConsumerRecord.IConsumerRecord<?, ?> mixin = (java.mixins.fusionreactor.api.kafka.ConsumerRecord.IConsumerRecord<?, ?>) record;
            assertTrue(pollIds.contains(String.valueOf(mixin.$fr$getParentTransaction().getTransactionId())));
        }
        List<String> pollSpans = spans("INTERNAL").stream().map(s -> s.get("id")).collect(Collectors.toList());
        List<Map<String, String>> consumerSpans = spans("CONSUMER");
        // One consumer span is expected per consumed record.
        assertEquals(3, consumerSpans.size());
        // Only two spans are children of a poll span, because k1's span takes REMOTE_SPAN from its
        // traceparent header as its parent.
        assertEquals(2, consumerSpans.stream().filter(s -> pollSpans.contains(s.get("parent"))).count());
    }

    @Test
    public void recordHeadersCarryTheTraceContextToTheRecordsSpan() throws Exception {
        Map<String, String> k1 = one(transactions("Consumer"), "TopicPartition: t1-0, RecordKey: k1");
        assertTrue(k1.get("properties"), k1.get("properties").contains("headers={traceparent=[00-" + TRACE));
        // Only k1's header carries TRACE, so exactly one consumer span belongs to that trace.
        List<Map<String, String>> remote = spans("CONSUMER").stream().filter(s -> s.get("trace").equals(TRACE)).collect(Collectors.toList());
        assertEquals(1, remote.size());
        assertEquals(REMOTE_SPAN, remote.get(0).get("parent"));
    }

    /** A combined broker and controller on two free loopback ports, its log directory formatted by hand. */
    private static void startBroker() throws Exception {
        File dir = Files.createTempDirectory("kafka-it").toFile();
        // Writing meta.properties with a fresh Kafka Uuid as the cluster id formats the log
        // directory before the server starts.
        Files.write(new File(dir, "meta.properties").toPath(),
                ("version=1\ncluster.id=" + Uuid.randomUuid() + "\nnode.id=1\n").getBytes(StandardCharsets.UTF_8));
        int port = freePort();
        int controllerPort = freePort();
        address = "127.0.0.1:" + port;
        Properties p = new Properties();
        p.put("process.roles", "broker,controller");
        p.put("node.id", "1");
        p.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
        p.put("listeners", "PLAINTEXT://" + address + ",CONTROLLER://127.0.0.1:" + controllerPort);
        p.put("controller.listener.names", "CONTROLLER");
        p.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        p.put("log.dirs", dir.getAbsolutePath());
        p.put("offsets.topic.replication.factor", "1");
        p.put("offsets.topic.num.partitions", "1");
        p.put("group.initial.rebalance.delay.ms", "0");
        p.put("num.network.threads", "1");
        p.put("num.io.threads", "2");
        broker = new KafkaRaftServer(KafkaConfig.fromProps(p), Time.SYSTEM);
        broker.startup();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * address must already be set by startBroker, because Properties.put throws a
     * NullPointerException for a null value.
     */
    private static Properties clientProperties() {
        Properties p = new Properties();
        p.put("bootstrap.servers", address);
        return p;
    }

    private static Map<String, String> one(List<Map<String, String>> lines, String description) {
        List<Map<String, String>> found = lines.stream().filter(l -> description.equals(l.get("description"))).collect(Collectors.toList());
        // On failure, the message prints every candidate line.
        assertEquals(lines.toString(), 1, found.size());
        return found.get(0);
    }

    /** The Kafka transactions of that sub-flavour in the transaction log. */
    private static List<Map<String, String>> transactions(String subflavour) throws Exception {
        // Each call re-reads the file, so each test sees the log as it is at that moment.
        return log("transaction.log").stream().filter(l -> "Kafka".equals(l.get("flavour")) && subflavour.equals(l.get("subflavour")))
                .collect(Collectors.toList());
    }

    /** The spans of that kind named Kafka in the spans log. */
    private static List<Map<String, String>> spans(String kind) throws Exception {
        // Matches the span name and kind exactly; for example, poll spans are those of kind
        // INTERNAL.
        return log("spans.log").stream().filter(l -> "Kafka".equals(l.get("name")) && kind.equals(l.get("kind"))).collect(Collectors.toList());
    }

    /** Each line's tab-separated key=value fields. */
    private static List<Map<String, String>> log(String name) throws Exception {
        List<Map<String, String>> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(System.getProperty("it.log.dir"), name).toPath(), StandardCharsets.UTF_8)) {
            Map<String, String> fields = new HashMap<>();
            for (String field : line.split("\t")) {
                // A field without '=' or starting with '=' is skipped, and a value keeps any later
                // '='. For example, "id=7" followed by a tab and "links=8,9" gives id mapped to 7
                // and links mapped to 8,9.
                int eq = field.indexOf('=');
                if (eq > 0) {
                    fields.put(field.substring(0, eq), field.substring(eq + 1));
                }
            }
            lines.add(fields);
        }
        return lines;
    }
}
