package com.valbevan.fusionreactor.it.mongo;

import com.mongodb.async.SingleResultCallback;
import com.mongodb.async.client.MongoClient;
import com.mongodb.async.client.MongoClients;
import com.mongodb.async.client.MongoCollection;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CreateCollectionOptions;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.opentelemetry.extension.annotations.SpanAttribute;
import io.opentelemetry.extension.annotations.WithSpan;
import org.bson.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.mongo.MongoMixinUtils;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The MongoDB async driver (3.5) against mongo-java-server on loopback, in a JVM started with -javaagent: the
 * packaged agent (and @WithSpan on): each collection call of a traced call is a MongoDB transaction under it, and
 * its callback runs, on a driver thread, under that transaction and the traced call's span.
 */
public class MongoAsyncIT {
    private MongoServer server;
    private MongoClient client;
    /** Per call: the transaction handed to its callback, and the thread the callback ran on. */
    private final Map<String, String[]> seen = new ConcurrentHashMap<>();

    @Before
    public void start() {
        server = new MongoServer(new MemoryBackend().version(ServerVersion.MONGO_3_0));
        server.bind("127.0.0.1", 0);
        client = MongoClients.create("mongodb://127.0.0.1:" + server.getLocalAddress().getPort());
    }

    @After
    public void stop() {
        client.close();
        server.shutdownNow();
    }

    @Test
    public void eachCallbackRunsUnderTheTransactionAndSpanOfTheCallThatIssuedIt() throws Exception {
        ITransaction issuing = issue(client.getDatabase("it").getCollection("things"));
        // outside any transaction; the 3.0 server takes no collation, so the driver fails this callback on this thread
        client.getDatabase("it").createCollection("later", new CreateCollectionOptions().collation(Collation.builder().locale("en").build()), callback("later", new CompletableFuture<>()));
        assertEquals("none", seen.get("later")[0]);

        Map<String, String> issue = span("issue");
        for (String call : new String[]{"insertOne", "count", "find"}) {
            Map<String, String> txn = fields("transaction.log", "\tflavour=MongoDB\tsubflavour=" + call + "\t", "");
            assertEquals(call, String.valueOf(issuing.getTransactionId()), txn.get("parent"));
            assertTrue(call, txn.get("internal").contains("__txn_db=it, __txn_coll_name=things, __txn_host=127.0.0.1:" + server.getLocalAddress().getPort()));
            assertEquals(call, txn.get("id"), seen.get(call)[0]);
            assertNotEquals(call, Thread.currentThread().getName(), seen.get(call)[1]);
            Map<String, String> handled = span("handled", call);
            assertEquals(call, issue.get("trace"), handled.get("trace"));
            assertEquals(call, issue.get("id"), handled.get("parent"));
        }
    }

    /** Inserts, counts and finds, each waiting for its callback; returns this call's transaction. */
    @WithSpan("issue")
    public ITransaction issue(MongoCollection<Document> collection) throws Exception {
        CompletableFuture<Void> inserted = new CompletableFuture<>();
        collection.insertOne(new Document("name", "one"), callback("insertOne", inserted));
        inserted.get(10, TimeUnit.SECONDS);
        CompletableFuture<Long> counted = new CompletableFuture<>();
        collection.count(callback("count", counted));
        assertEquals(Long.valueOf(1), counted.get(10, TimeUnit.SECONDS));
        CompletableFuture<Document> found = new CompletableFuture<>();
        collection.find().first(callback("find", found));
        assertEquals("one", found.get(10, TimeUnit.SECONDS).getString("name"));
        return Management.getTransactionFactory().currentTransaction();
    }

    @WithSpan("handled")
    public void handled(@SpanAttribute("call") String call) {
    }

    private <T> SingleResultCallback<T> callback(String call, CompletableFuture<T> done) {
        return (result, t) -> {
            ITransaction handed = MongoMixinUtils.getParentTransaction();
            seen.put(call, new String[]{handed == null ? "none" : String.valueOf(handed.getTransactionId()), Thread.currentThread().getName()});
            handled(call);
            if (t != null) {
                done.completeExceptionally(t);
            } else {
                done.complete(result);
            }
        };
    }

    /** The fields of the spans log line of the span of that name (and call attribute). */
    private static Map<String, String> span(String name, String... call) throws Exception {
        return fields("spans.log", "\tname=" + name + "\t", call.length == 0 ? "" : "{call=" + call[0] + "}");
    }

    /** The fields of the last line (of this run: the log folder outlives runs) of that log holding both texts. */
    private static Map<String, String> fields(String log, String text, String more) throws Exception {
        List<String> lines = Files.readAllLines(new File(System.getProperty("it.log.dir"), log).toPath(), StandardCharsets.UTF_8);
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            if (line.contains(text) && line.contains(more)) {
                Map<String, String> fields = new HashMap<>();
                for (String field : line.split("\t")) {
                    int eq = field.indexOf('=');
                    if (eq > 0) {
                        fields.put(field.substring(0, eq), field.substring(eq + 1));
                    }
                }
                return fields;
            }
        }
        throw new AssertionError("no " + text + more + " in " + log);
    }
}
