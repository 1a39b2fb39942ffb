/*
 * Starts a one-node KRaft Kafka broker as a separate java process, publishes one record that has a
 * header to topic in, and runs a Kafka Streams topology on it inside this JVM while the agent is
 * loaded. HandOffExtractor, installed as the default timestamp extractor, stores the record
 * Streams gives it in the volatile field deserialized if the record implements the agent's
 * IConsumerRecord mixin, and the foreach step opens the processed latch. Once the latch opens and
 * Streams is closed, the test checks that the stored record carries a parent trace context, the id
 * of exactly one ConsumerPoll transaction in transaction.log, and header h. startBroker sets
 * address, so it must run before the test.
 */
package com.valbevan.fusionreactor.it.kafka.streams;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.kstream.KStreamBuilder;
import org.apache.kafka.streams.processor.TimestampExtractor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs in a JVM started with -javaagent: the packaged agent jar, with kafka-streams and kafka-clients 0.11.0.3,
 * against a KRaft broker 3.6.2 that runs in a JVM of its own on loopback. A topology reads one record; its
 * timestamp extractor is the first to see the deserialized record, and notes what the agent handed to it.
 */
public class KafkaStreamsIT {
    /**
     * The broker's own process. stopBroker destroys it, and so does a shutdown hook if the JVM
     * exits first.
     */
    private static Process broker;
    private static String address;

    /**
     * Written on the stream thread inside the extractor and read on the test thread after the
     * latch opens.
     */
    private static volatile java.mixins.fusionreactor.api.kafka.ConsumerRecord.IConsumerRecord<?, ?> deserialized;
    /**
     * Opened by the first record that reaches foreach.
     */
    private static final CountDownLatch processed = new CountDownLatch(1);

    /** Notes the deserialized record that the processing is about to get. */
    public static class HandOffExtractor implements TimestampExtractor {
        @Override
        public long extract(ConsumerRecord<Object, Object> record, long previousTimestamp) {
            // Only a record that implements the mixin is kept. Otherwise deserialized stays null
            // and the first assertion after processing fails.
            if (record instanceof java.mixins.fusionreactor.api.kafka.ConsumerRecord.IConsumerRecord) {
                deserialized = (java.mixins.fusionreactor.api.kafka.ConsumerRecord.IConsumerRecord<?, ?>) record;
            }
            // Returns the record's own timestamp, so the extractor does not change how records are
            // processed.
            return record.timestamp();
        }
    }

    @BeforeClass
    public static void startBroker() throws Exception {
        // A new temporary directory is used on each run, so the broker starts with empty logs.
        File dir = Files.createTempDirectory("kafka-streams-it").toFile();
        int port = freePort();
        int controllerPort = freePort();
        address = "127.0.0.1:" + port;
        // Writing meta.properties by hand formats the log directory. It holds version=1, a fresh
        // cluster id, and node.id=1 to match the config.
        Files.write(new File(dir, "meta.properties").toPath(), ("version=1\ncluster.id=" + clusterId() + "\nnode.id=1\n").getBytes(StandardCharsets.UTF_8));
        // One node is both broker and controller and is the only voter, on controllerPort. The
        // offsets topic has a single replica and partition, and the rebalance delay is zero, so
        // the Streams group can form on this single node.
        String config = "process.roles=broker,controller\nnode.id=1\ncontroller.quorum.voters=1@127.0.0.1:" + controllerPort
                + "\nlisteners=PLAINTEXT://" + address + ",CONTROLLER://127.0.0.1:" + controllerPort
                + "\ncontroller.listener.names=CONTROLLER\nlistener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT"
                + "\nlog.dirs=" + dir.getAbsolutePath() + "\noffsets.topic.replication.factor=1\noffsets.topic.num.partitions=1"
                + "\ngroup.initial.rebalance.delay.ms=0\nnum.network.threads=1\nnum.io.threads=2\n";
        File properties = new File(dir, "server.properties");
        Files.write(properties.toPath(), config.getBytes(StandardCharsets.UTF_8));
        // broker.classpath names a file whose contents are the broker's classpath. Running the
        // broker in its own JVM keeps its newer Kafka classes apart from the older client classes
        // here.
        String classpath = new String(Files.readAllBytes(Paths.get(System.getProperty("broker.classpath"))), StandardCharsets.UTF_8).trim();
        broker = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Xmx512m", "-XX:TieredStopAtLevel=1", "-cp", classpath, "kafka.Kafka", properties.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(System.getProperty("it.log.dir"), "broker.out")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroyForcibly));
        long deadline = System.currentTimeMillis() + 60000;
        // Tries a TCP connect to the PLAINTEXT port every 200 ms for up to 60 s. The assertion
        // fails as soon as the process has died or the deadline has passed.
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                assertTrue("broker did not start: see broker.out", broker.isAlive() && System.currentTimeMillis() < deadline);
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stopBroker() {
        if (broker != null) {
            broker.destroyForcibly();
        }
    }

    @Test
    public void deserializedRecordGetsTheRawRecordsPollTransactionTraceContextAndHeaders() throws Exception {
        Properties client = new Properties();
        client.put("bootstrap.servers", address);
        try (AdminClient admin = AdminClient.create(client)) {
            // Topic in has one partition and replication factor 1 to match the single broker. The
            // call waits up to 60 s for creation.
            admin.createTopics(Collections.singletonList(new NewTopic("in", 1, (short) 1))).all().get(60, TimeUnit.SECONDS);
        }
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(client, new StringSerializer(), new StringSerializer())) {
            ProducerRecord<String, String> record = new ProducerRecord<>("in", "k", "v");
            // Header h with value hv is what the mixin's tracked headers must return at the end.
            record.headers().add("h", "hv".getBytes(StandardCharsets.UTF_8));
            // get waits for the broker to acknowledge, so the record is stored before Streams
            // starts.
            producer.send(record).get(60, TimeUnit.SECONDS);
        }

        Properties config = new Properties();
        config.put(StreamsConfig.APPLICATION_ID_CONFIG, "it-streams");
        config.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, address);
        config.put(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.String().getClass().getName());
        config.put(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG, Serdes.String().getClass().getName());
        // Applies HandOffExtractor to every source topic of the topology.
        config.put(StreamsConfig.DEFAULT_TIMESTAMP_EXTRACTOR_CLASS_CONFIG, HandOffExtractor.class.getName());
        // A new state directory keeps an earlier run's state for application id it-streams from
        // being reused.
        config.put(StreamsConfig.STATE_DIR_CONFIG, Files.createTempDirectory("kafka-streams-state").toString());
        // The group has no committed offset, so earliest makes it start before the record that was
        // already sent.
        config.put("auto.offset.reset", "earliest");
        KStreamBuilder builder = new KStreamBuilder();
        // A record that reaches foreach has already passed through the extractor.
        builder.<String, String>stream("in").foreach((key, value) -> processed.countDown());
        KafkaStreams streams = new KafkaStreams(builder, config);
        streams.start();
        try {
            assertTrue(processed.await(60, TimeUnit.SECONDS));
        } finally {
            // Streams is closed whether or not the latch opened.
            streams.close(10, TimeUnit.SECONDS);
        }

        assertNotNull(deserialized);
        assertNotNull(deserialized.$fr$getParentTraceContext());
        // The pattern is the poll transaction's id surrounded by tabs, and exactly one
        // ConsumerPoll line in the log must carry it.
        String poll = "\tid=" + deserialized.$fr$getParentTransaction().getTransactionId() + "\t";
        List<String> log = Files.readAllLines(Paths.get(System.getProperty("it.log.dir"), "transaction.log"), StandardCharsets.UTF_8);
        assertEquals(1, log.stream().filter(l -> l.contains(poll) && l.contains("\tflavour=Kafka\tsubflavour=ConsumerPoll\t")).count());
        Map<String, List<String>> headers = deserialized.$fr$getTrackedHeaders();
        // Header values come back as a list of strings per key, so h maps to a list holding only
        // hv.
        assertEquals(Collections.singletonList("hv"), headers.get("h"));
    }

    private static int freePort() throws Exception {
        // Binding to port 0 lets the OS choose a free loopback port. The socket is closed on
        // return, leaving the port number for the caller.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** A KRaft cluster id: a UUID in URL-safe base64 without padding. */
    private static String clusterId() {
        UUID uuid = UUID.randomUUID();
        // The 16 bytes are the two longs of a random UUID, most significant first. Base64 without
        // padding turns them into 22 characters.
        java.nio.ByteBuffer bytes = java.nio.ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.array());
    }
}
