package com.valbevan.fusionreactor.it.mongo;

import com.mongodb.async.SingleResultCallback;
import com.mongodb.async.client.MongoClient;
import com.mongodb.async.client.MongoClients;
import com.mongodb.async.client.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.mongo.MongoMixinUtils;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Runs in a JVM started with -javaagent: the packaged agent jar. */
public class MongoAsyncIT {
    private MongoServer server;
    private MongoClient client;
    private final Map<String, String> seen = new ConcurrentHashMap<>();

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
    public void eachCallbackRunsUnderTheTransactionThatIssuedTheCall() throws Exception {
        MongoCollection<Document> collection = client.getDatabase("it").getCollection("things");
        ITransaction txn = Management.getTransactionFactory().createTracingTransaction("MongoAsyncIT", "issue", true, true);
        String issuer = Thread.currentThread().getName();
        try {
            CompletableFuture<Void> inserted = new CompletableFuture<>();
            collection.insertOne(new Document("name", "one"), record("insert", inserted));
            inserted.get(10, TimeUnit.SECONDS);
            CompletableFuture<Long> counted = new CompletableFuture<>();
            collection.count(record("count", counted));
            assertEquals(Long.valueOf(1), counted.get(10, TimeUnit.SECONDS));
            CompletableFuture<Document> found = new CompletableFuture<>();
            collection.find().first(record("find", found));
            assertEquals("one", found.get(10, TimeUnit.SECONDS).getString("name"));
        } finally {
            txn.close();
        }
        for (String call : new String[]{"insert", "count", "find"}) {
            String[] got = seen.get(call).split(" ", 2);
            assertEquals(call, String.valueOf(txn.getTransactionId()), got[0]);
            assertNotEquals(call, issuer, got[1]);
        }
    }

    /** A callback that notes the transaction handed to it and the thread it ran on. */
    private <T> SingleResultCallback<T> record(String call, CompletableFuture<T> done) {
        return (result, t) -> {
            ITransaction handed = MongoMixinUtils.getParentTransaction();
            seen.put(call, (handed == null ? "none" : String.valueOf(handed.getTransactionId())) + " " + Thread.currentThread().getName());
            if (t != null) {
                done.completeExceptionally(t);
            } else {
                done.complete(result);
            }
        };
    }
}
