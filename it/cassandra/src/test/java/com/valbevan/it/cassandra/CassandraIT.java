/*
 * Starts a single-node Cassandra in a separate JVM, runs a fixed series of CQL calls through the
 * DataStax driver from this agent-instrumented JVM, then checks one Cassandra line per call in the
 * agent's transaction log. startCassandra writes a cassandra.yaml and logback.xml into a fresh
 * folder, launches the daemon and waits until its native port accepts connections. The test then
 * connects, issues the statements in a known order and stops the server in finally. transactions
 * polls the log until the expected number of Cassandra lines appear, and assertLine checks each
 * line by position, so the order of calls and assertions must match.
 */
package com.valbevan.it.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs in a JVM started with -javaagent: the packaged agent. Cassandra 5.0 runs in a JVM of its own on loopback
 * (its classpath from the build), with a fresh data folder under target/.
 */
public class CassandraIT {

    /** The java.base and other module packages Cassandra 5.0 reaches into on JDK 17 (its jvm17-server.options). */
    private static final String[] JDK17_OPTIONS = ("--add-exports java.base/jdk.internal.misc=ALL-UNNAMED --add-exports java.base/jdk.internal.ref=ALL-UNNAMED"
            + " --add-exports java.base/sun.nio.ch=ALL-UNNAMED --add-exports java.management.rmi/com.sun.jmx.remote.internal.rmi=ALL-UNNAMED"
            + " --add-exports java.rmi/sun.rmi.registry=ALL-UNNAMED --add-exports java.rmi/sun.rmi.server=ALL-UNNAMED"
            + " --add-exports java.sql/java.sql=ALL-UNNAMED --add-exports java.base/java.lang.ref=ALL-UNNAMED"
            + " --add-exports jdk.unsupported/sun.misc=ALL-UNNAMED --add-opens java.base/java.lang.module=ALL-UNNAMED"
            + " --add-opens java.base/jdk.internal.loader=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED"
            + " --add-opens java.base/jdk.internal.reflect=ALL-UNNAMED --add-opens java.base/jdk.internal.math=ALL-UNNAMED"
            + " --add-opens java.base/jdk.internal.module=ALL-UNNAMED --add-opens java.base/jdk.internal.util.jar=ALL-UNNAMED"
            + " --add-opens jdk.management/com.sun.management.internal=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED"
            + " --add-opens java.base/java.io=ALL-UNNAMED --add-opens java.base/java.nio=ALL-UNNAMED"
            + " --add-opens java.base/java.util.concurrent=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED"
            + " --add-opens java.base/java.util.concurrent.atomic=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED"
            + " --add-opens java.base/java.math=ALL-UNNAMED --add-opens java.base/java.lang.reflect=ALL-UNNAMED"
            + " --add-opens java.base/java.net=ALL-UNNAMED").split(" ");

    @Test
    public void cqlCallsAreCassandraTransactions() throws Exception {
        // A new folder under target, relative to the working folder, holds config, data and the
        // log for this run only.
        Path dir = Files.createTempDirectory(new File("target").toPath(), "cassandra");
        // Two separate free ports: the first for CQL clients, the second for Cassandra's internal
        // storage traffic.
        int port = freePort();
        Process cassandra = startCassandra(dir, port, freePort());
        // Cluster and session are closed by the try before finally kills the server; JMX reporting
        // is turned off in the client.
        try (Cluster cluster = Cluster.builder().addContactPointsWithPorts(new InetSocketAddress("127.0.0.1", port))
                .withoutJMXReporting().build(); Session session = cluster.connect()) {
            // Replication factor 1 suits the single node.
            session.execute("CREATE KEYSPACE shop WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
            session.execute("CREATE TABLE shop.items (id int PRIMARY KEY, name text)");
            // After USE, the unqualified items in the statements below resolves in shop.
            session.execute("USE shop");
            PreparedStatement insert = session.prepare("INSERT INTO items (id, name) VALUES (?, ?)");
            session.execute(insert.bind(1, "one"));
            session.execute(insert.bind(2, "two"));
            // one row a page: iterating fetches the second page through the driver's internal execute
            List<String> names = new ArrayList<>();
            // With a fetch size of 1 and two rows, iterating the result needs two pages.
            for (Row row : session.execute(new SimpleStatement("SELECT name FROM items").setFetchSize(1))) {
                names.add(row.getString("name"));
            }
            assertEquals(Arrays.asList("one", "two"), names);
            assertEquals(2L, session.execute("SELECT count(*) FROM items").one().getLong(0));
            // an async call is timed up to the future it returns, which has no result yet
            assertEquals("one", session.executeAsync("SELECT name FROM items WHERE id = 1").getUninterruptibly().one().getString(0));
            try {
                // The test expects this failure traced as an error line as well as thrown here.
                session.execute("SELECT name FROM missing");
                fail("an unknown table is an invalid query");
            } catch (InvalidQueryException expected) {
            }

            // the driver's own execute under prepare and paging is no transaction of its own
            List<String> lines = transactions(9);
            // Prefix shared by lines that expect driver properties; each caller completes the
            // warnings list, empty or with the server's warning.
            String queried = "properties={host=127.0.0.1:" + port + ", datacenter=datacenter1, rack=rack1, warnings=";
            // Prefix for lines run in the shop keyspace; each caller appends the table after
            // __txn_pivot=.
            String inShop = "internal={__txn_data_source=it://shop, __txn_pivot=";
            // Index n of lines is the n-th Cassandra call, so these checks follow the order of the
            // calls above.
            assertLine(lines.get(0), "create", "CREATE KEYSPACE shop WITH", queried + "[]}", "__txn_pivot=shop,");
            assertLine(lines.get(1), "create", "CREATE TABLE shop.items", "__txn_pivot=shop.items,");
            // The trailing tab ends the description, so a longer statement with the same start
            // cannot match.
            assertLine(lines.get(2), "use", "USE shop\t", inShop + "keyspace,");
            for (int i = 3; i < 5; i++) {
                assertLine(lines.get(i), "insert", "INSERT INTO items (id, name) VALUES (?, ?)\t", queried + "[]}",
                        inShop + "items, __txn_keyspace=shop, __txn_ds_type=database}");
            }
            assertLine(lines.get(5), "select", "SELECT name FROM items\t", queried + "[]}", inShop + "items,");
            // The count query is expected to carry the server's warning in place of an empty list.
            assertLine(lines.get(6), "select", "SELECT count(*) FROM items\t", queried + "[Aggregation query used without partition key]}");
            assertLine(lines.get(7), "select", "SELECT name FROM items WHERE id = 1\t", "properties={}", inShop + "items,");
            // The error line carries the exception type and its message as thrown.
            assertLine(lines.get(8), "select", "SELECT name FROM missing\t",
                    "error=true\tthrowable=com.datastax.driver.core.exceptions.InvalidQueryException: table missing does not exist", inShop + "missing,");
        } finally {
            // Runs even after a failed assertion, and waits up to 30 seconds for the process to
            // exit.
            cassandra.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
        }
    }

    /** Cassandra in a JVM of its own: loopback ports, no JMX, a small heap; returns once it takes CQL connections. */
    private static Process startCassandra(Path dir, int nativePort, int storagePort) throws Exception {
        Path yaml = dir.resolve("cassandra.yaml");
        // One token, loopback addresses, the two chosen ports, and itself as the only seed; every
        // directory sits under dir so nothing is shared between runs.
        Files.write(yaml, Arrays.asList("cluster_name: it", "num_tokens: 1", "partitioner: org.apache.cassandra.dht.Murmur3Partitioner",
                "commitlog_sync: periodic", "commitlog_sync_period: 10000ms", "endpoint_snitch: SimpleSnitch",
                "commitlog_directory: " + dir.resolve("commitlog"), "data_file_directories: [" + dir.resolve("data") + "]",
                "saved_caches_directory: " + dir.resolve("saved_caches"), "hints_directory: " + dir.resolve("hints"),
                "cdc_raw_directory: " + dir.resolve("cdc_raw"), "listen_address: 127.0.0.1", "rpc_address: 127.0.0.1",
                "storage_port: " + storagePort, "native_transport_port: " + nativePort,
                "seed_provider: [{class_name: org.apache.cassandra.locator.SimpleSeedProvider, parameters: [{seeds: '127.0.0.1:" + storagePort + "'}]}]"));
        Path logback = dir.resolve("logback.xml");
        // Logs to the console, which the process builder redirects to cassandra.log.
        Files.write(logback, Arrays.asList("<configuration><appender name='out' class='ch.qos.logback.core.ConsoleAppender'>"
                + "<encoder><pattern>%d %level [%thread] %logger %msg%n</pattern></encoder></appender>"
                + "<root level='INFO'><appender-ref ref='out'/></root></configuration>"));
        // The same Java installation as this JVM, with a fixed 512 MB heap.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Xms512m", "-Xmx512m"));
        command.addAll(Arrays.asList(JDK17_OPTIONS));
        // The config is given as a file URI; the classpath comes from the cassandra.classpath
        // system property.
        command.addAll(Arrays.asList("-Dcassandra.config=" + yaml.toUri(), "-Dlogback.configurationFile=" + logback,
                "-Dcassandra-foreground=yes", "-Dcassandra.skip_wait_for_gossip_to_settle=0",
                "-cp", System.getProperty("cassandra.classpath"), "org.apache.cassandra.service.CassandraDaemon"));
        File log = dir.resolve("cassandra.log").toFile();
        // Standard error is merged into standard output and both go to cassandra.log.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // Up to 150 seconds, polling the native port every 500 ms; the loop ends early if the
        // process exits.
        long deadline = System.currentTimeMillis() + 150_000;
        while (System.currentTimeMillis() < deadline && process.isAlive()) {
            // A successful connection means CQL clients can connect, so the process is returned;
            // the probe socket is closed at once.
            try (Socket ignored = new Socket("127.0.0.1", nativePort)) {
                return process;
            } catch (java.io.IOException notYet) {
                Thread.sleep(500);
            }
        }
        process.destroyForcibly();
        List<String> out = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        // Only the last 40 log lines are shown; Math.max keeps subList valid when the log is
        // shorter, e.g. 12 lines give subList(0, 12).
        throw new AssertionError("Cassandra did not start:\n" + String.join("\n", out.subList(Math.max(0, out.size() - 40), out.size())));
    }

    private static void assertLine(String line, String subFlavour, String... fragments) {
        // Fields in a line are tab-separated, so the tabs around these fields keep a longer name
        // from matching.
        assertTrue(line, line.contains("\tsubflavour=" + subFlavour + "\tname=Cassandra\tdescription="));
        for (String fragment : fragments) {
            assertTrue(fragment + " in\n" + line, line.contains(fragment));
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port, which is released when the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The Cassandra transactions of the log, once there are expected of them. */
    private static List<String> transactions(int expected) throws Exception {
        // The agent's transaction log, in the folder given by the it.log.dir system property.
        File log = new File(System.getProperty("it.log.dir"), "transaction.log");
        List<String> matching = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 10_000;
        // Rereads the whole file every 100 ms for up to 10 seconds, clearing first so no line is
        // counted twice, until at least the expected number of Cassandra lines are present.
        while (matching.size() < expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            matching.clear();
            for (String line : log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
                if (line.contains("\tflavour=Cassandra\t")) {
                    matching.add(line);
                }
            }
        }
        // An exact count: more lines than expected also fail, and the message lists every matching
        // line.
        assertEquals(String.join("\n", matching), expected, matching.size());
        return matching;
    }
}
