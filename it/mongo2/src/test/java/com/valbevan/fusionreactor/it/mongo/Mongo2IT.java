/*
 * Drives the 2.x MongoDB driver against an in-memory mongo-java-server on loopback and checks the
 * transactions the agent writes to transaction.log. start() records how many log lines already
 * exist, and transactions() parses only the lines after that count, so each test sees its own
 * entries in the order written. The first test makes calls with no enclosing transaction and
 * checks the WriteOperation, ReadOperation and QueryBatch entries. The second opens a tracing
 * transaction and checks that each collection call inside it becomes a MongoDB transaction with
 * one operation child, found by children().
 */
package com.valbevan.fusionreactor.it.mongo;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The 2.x driver against mongo-java-server on loopback; runs in a JVM started with -javaagent: the packaged agent jar. */
public class Mongo2IT {
    /**
     * The folder comes from the it.log.dir system property; the file may not exist yet, which
     * lines() allows for.
     */
    private static final File LOG = new File(System.getProperty("it.log.dir"), "transaction.log");

    private MongoServer server;
    private MongoClient client;
    private String address;
    private int logged;

    @Before
    public void start() throws Exception {
        server = new MongoServer(new MemoryBackend().version(ServerVersion.MONGO_3_0));
        server.bind("127.0.0.1", 0);
        // Kept as host:port text because the recorded descriptions embed the address exactly like
        // this.
        address = "127.0.0.1:" + server.getLocalAddress().getPort();
        client = new MongoClient(new ServerAddress(address));
        // The log's length before this test; for example with 120 existing lines, transactions()
        // starts parsing at index 120.
        logged = lines().size();
    }

    @After
    public void stop() {
        client.close();
        server.shutdownNow();
    }

    @Test
    public void collectionCallsAreReadOrWriteOperationsAndCursorBatchesAreQueryBatches() throws Exception {
        DBCollection things = client.getDB("it").getCollection("things");
        List<DBObject> docs = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            docs.add(new BasicDBObject("n", i));
        }
        things.insert(docs);
        int found = 0;
        // With batchSize(2) the five documents come back as 2, 2 and 1; the read operation reports
        // the first batch (Fetched: 2) and the two later fetches are the QueryBatch entries
        // asserted below.
        try (DBCursor cursor = things.find().batchSize(2)) {
            while (cursor.hasNext()) {
                cursor.next();
                found++;
            }
        }
        assertEquals(5, found);
        assertEquals(5, things.count());
        things.update(new BasicDBObject("n", 1), new BasicDBObject("$set", new BasicDBObject("seen", true)));
        things.remove(new BasicDBObject("n", 2));
        assertEquals(4, things.count());

        // Three writes are expected, from insert, update and remove; count and find are not among
        // them.
        List<Map<String, String>> writes = transactions("WriteOperation");
        assertEquals(writes.toString(), 3, writes.size());
        Map<String, String> insert = writes.get(0);
        assertTrue(insert.toString(), insert.get("description").startsWith("Host: " + address + ", it.things, WriteConcern: ACKNOWLEDGED"));
        assertTrue(insert.toString(), insert.get("properties").contains("writeConcernKnownName=ACKNOWLEDGED"));
        assertTrue(writes.get(1).toString(), writes.get(1).get("description").startsWith("Host: " + address + ", it.things"));
        assertTrue(writes.get(2).toString(), writes.get(2).get("properties").contains("namespace=it.things"));

        Map<String, String> find = transactions("ReadOperation").get(0);
        assertEquals("it.things, ReadPreference: primary, Skip: 0, Host: " + address + " Limit: 0 BatchSize: 2 Fetched: 2", find.get("description"));
        assertTrue(find.toString(), find.get("properties").contains("readPref=primary, skip=0, results={"));

        List<Map<String, String>> batches = transactions("QueryBatch");
        // Only the two follow-up fetches after the first batch are expected, with 2 and then 1
        // documents.
        assertEquals(batches.toString(), 2, batches.size());
        assertEquals("Host: " + address + ", BatchSize: 2, Fetched: 2, Closed: false", batches.get(0).get("description"));
        assertEquals("Host: " + address + ", BatchSize: 2, Fetched: 1, Closed: false", batches.get(1).get("description"));
    }

    @Test
    public void listedCallsInsideAnotherTransactionAreMongoDBTransactionsOverTheirOperation() throws Exception {
        DBCollection things = client.getDB("it").getCollection("things");
        things.insert(new BasicDBObject("n", 1), new BasicDBObject("n", 2), new BasicDBObject("n", 3));
        // The calls below run while this transaction is open, so it should be their parent;
        // finally closes it even when an assertion fails.
        ITransaction request = Management.getTransactionFactory().createTracingTransaction("Request", "", true, true);
        try {
            things.createIndex(new BasicDBObject("n", 1));
            // The $match keeps n greater than 1, that is documents 2 and 3, and OutputMode.CURSOR
            // returns them through a Cursor.
            Cursor aggregated = things.aggregate(Collections.<DBObject>singletonList(new BasicDBObject("$match", new BasicDBObject("n", new BasicDBObject("$gt", 1)))),
                    AggregationOptions.builder().outputMode(AggregationOptions.OutputMode.CURSOR).build());
            int matched = 0;
            while (aggregated.hasNext()) {
                aggregated.next();
                matched++;
            }
            assertEquals(2, matched);
            things.remove(new BasicDBObject("n", 2));
            things.drop();
        } finally {
            request.close();
        }

        // Exactly four: the insert made before the request transaction opened is not expected
        // among the MongoDB transactions.
        List<Map<String, String>> calls = transactions("MongoDB");
        assertEquals(calls.toString(), 4, calls.size());
        // names and operations are parallel arrays: the call at index i should carry that
        // subflavour and have exactly one child of operations[i].
        String[] names = {"createIndex", "aggregate", "remove", "drop"};
        String[] operations = {"WriteOperation", "ReadOperation", "WriteOperation", "WriteOperation"};
        for (int i = 0; i < names.length; i++) {
            Map<String, String> call = calls.get(i);
            assertEquals(call.toString(), names[i], call.get("subflavour"));
            assertEquals(call.toString(), String.valueOf(request.getTransactionId()), call.get("parent"));
            assertTrue(call.toString(), call.get("description").startsWith("it.things: "));
            assertTrue(call.toString(), call.get("internal").contains("__txn_db=it, __txn_coll_name=things, __txn_host=127.0.0.1"));
            assertEquals(call.toString(), 1, children(call, operations[i]).size());
        }
        assertTrue(children(calls.get(0), "WriteOperation").toString(),
                children(calls.get(0), "WriteOperation").get(0).get("description").startsWith("it.things, IndexName: n_1, Unique: false"));
        assertTrue(children(calls.get(1), "ReadOperation").toString(),
                children(calls.get(1), "ReadOperation").get(0).get("description").startsWith("it.things, ReadPreference: primary, Host: " + address));
    }

    /** The transactions of that flavour this test recorded, in the order they closed. */
    private List<Map<String, String>> transactions(String flavour) throws Exception {
        List<Map<String, String>> found = new ArrayList<>();
        List<String> lines = lines();
        for (String line : lines.subList(logged, lines.size())) {
            Map<String, String> txn = new LinkedHashMap<>();
            // Parsing starts just after the tab before id=, skipping any prefix; each later field
            // is split at its first '='.
            for (String field : line.substring(line.indexOf("\tid=") + 1).split("\t")) {
                txn.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
            }
            if (flavour.equals(txn.get("flavour"))) {
                found.add(txn);
            }
        }
        return found;
    }

    /**
     * Rereads the log through transactions(), then keeps the entries of that flavour whose parent
     * field equals the given transaction's id.
     */
    private List<Map<String, String>> children(Map<String, String> parent, String flavour) throws Exception {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> txn : transactions(flavour)) {
            if (txn.get("parent").equals(parent.get("id"))) {
                found.add(txn);
            }
        }
        return found;
    }

    private static List<String> lines() throws Exception {
        // A missing log file reads as empty, so logged starts at 0 before the agent has written
        // anything.
        return LOG.exists() ? Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    }
}
