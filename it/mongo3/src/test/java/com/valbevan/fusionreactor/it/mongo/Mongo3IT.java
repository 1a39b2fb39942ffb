/*
 * Drives the 3.x sync MongoDB driver against an in-memory mongo-java-server and checks the agent's
 * transaction.log. Before each test start() counts the existing log lines, and transactions()
 * parses only the lines after them, in the order written. The test makes five collection calls
 * with no enclosing transaction and expects each to be a MongoDB transaction with parent 0.
 * child() then finds the single WriteOperation or ReadOperation under a call and checks the counts
 * in its description.
 */
package com.valbevan.fusionreactor.it.mongo;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Updates.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The 3.x driver against mongo-java-server on loopback; runs in a JVM started with -javaagent: the packaged agent jar. */
public class Mongo3IT {
    private static final File LOG = new File(System.getProperty("it.log.dir"), "transaction.log");

    private MongoServer server;
    private MongoClient client;
    private int port;
    private int logged;

    @Before
    public void start() throws Exception {
        server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 0);
        port = server.getLocalAddress().getPort();
        // The port is kept because the internal fields record it separately as __txn_port.
        client = MongoClients.create("mongodb://127.0.0.1:" + port);
        // Lines already present are skipped by transactions(), so earlier runs sharing the log do
        // not count.
        logged = lines().size();
    }

    @After
    public void stop() {
        client.close();
        server.shutdownNow();
    }

    @Test
    public void collectionCallsAreMongoDBTransactionsOverTheirReadAndWriteOperations() throws Exception {
        MongoCollection<Document> things = client.getDatabase("it").getCollection("things");
        List<Document> docs = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            docs.add(new Document("n", i));
        }
        things.insertMany(docs);
        // into() reads the whole lazy iterable; with batchSize(2) the five documents arrive in
        // more than one batch.
        assertEquals(5, things.find().batchSize(2).into(new ArrayList<Document>()).size());
        assertEquals(5, things.countDocuments());
        assertEquals(1, things.updateOne(eq("n", 1), set("seen", true)).getModifiedCount());
        assertEquals(1, things.deleteOne(eq("n", 2)).getDeletedCount());

        List<Map<String, String>> calls = transactions("MongoDB");
        String[] names = {"insertMany", "find", "countDocuments", "updateOne", "deleteOne"};
        // The calls must appear in this order, one transaction per call, so any extra or missing
        // call fails here.
        assertEquals(calls.toString(), names.length, calls.size());
        for (int i = 0; i < names.length; i++) {
            Map<String, String> call = calls.get(i);
            assertEquals(call.toString(), names[i], call.get("subflavour"));
            // Parent "0" is expected because no transaction encloses these calls.
            assertEquals(call.toString(), "0", call.get("parent"));
            assertTrue(call.toString(), call.get("description").startsWith("it.things: "));
            assertTrue(call.toString(), call.get("internal").contains("__txn_db=it, __txn_coll_name=things, __txn_host=127.0.0.1"));
            assertTrue(call.toString(), call.get("internal").contains("__txn_port=" + port));
        }
        // Index 3 is updateOne: its description is the namespace followed by the filter's and the
        // update's text forms.
        assertEquals("it.things: Filter{fieldName='n', value=1}, Update{fieldName='seen', operator='$set', value=true}", calls.get(3).get("description"));

        Map<String, String> insert = child(calls.get(0), "WriteOperation");
        // The insert of five documents should report Size: 5 and Inserted: 5.
        assertTrue(insert.toString(), insert.get("description").startsWith("it.things, Ordered: true, WriteConcern: ACKNOWLEDGED, Size: 5 Inserted: 5,"));
        Map<String, String> count = child(calls.get(2), "ReadOperation");
        // countDocuments over the five inserted documents, so the read ends with Result: 5.
        assertTrue(count.toString(), count.get("description").endsWith(", Result: 5"));
        Map<String, String> update = child(calls.get(3), "WriteOperation");
        assertTrue(update.toString(), update.get("description").contains("Matched: 1, Removed: 0, Modified: 1,"));
        Map<String, String> delete = child(calls.get(4), "WriteOperation");
        // deleteOne on n=2 removes exactly one document.
        assertTrue(delete.toString(), delete.get("description").contains("Removed: 1,"));

        // find returns a lazy iterable: its operation runs when the iterable is read, after the find call
        Map<String, String> find = transactions("ReadOperation").get(0);
        // Results: 2 equals the batch size, so this entry reports the first batch of two
        // documents.
        assertEquals("Host: 127.0.0.1:" + port + ", it.things, Skip: 0, Limit: 0, Batch Size: 2, Results: 2", find.get("description"));
        assertTrue(find.toString(), find.get("aggregates").contains("results=2"));
    }

    /** The only transaction of that flavour directly under parent. */
    private Map<String, String> child(Map<String, String> parent, String flavour) throws Exception {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> txn : transactions(flavour)) {
            if (txn.get("parent").equals(parent.get("id"))) {
                found.add(txn);
            }
        }
        // Fails when there is no matching child or more than one, printing the parent and the
        // matches.
        assertEquals(parent + " " + found, 1, found.size());
        return found.get(0);
    }

    /** The transactions of that flavour this test recorded, in the order they closed. */
    private List<Map<String, String>> transactions(String flavour) throws Exception {
        List<Map<String, String>> found = new ArrayList<>();
        List<String> lines = lines();
        for (String line : lines.subList(logged, lines.size())) {
            Map<String, String> txn = new LinkedHashMap<>();
            // Parsing starts just after the tab before id=; each following field is split at its
            // first '='.
            for (String field : line.substring(line.indexOf("\tid=") + 1).split("\t")) {
                txn.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
            }
            if (flavour.equals(txn.get("flavour"))) {
                found.add(txn);
            }
        }
        return found;
    }

    private static List<String> lines() throws Exception {
        // A missing log file reads as empty, so logged is 0 before the agent writes anything.
        return LOG.exists() ? Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    }
}
