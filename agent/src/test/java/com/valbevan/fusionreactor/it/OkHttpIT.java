/*
 * Makes OkHttp calls inside the agent's JVM to a JDK HttpServer on a loopback port and reads back
 * the OkHttp transaction lines and spans the agent logs for them. The server starts once for the
 * class and answers every path with the same small JSON body, using 500 for paths ending in /fail.
 * It also stores the traceparent header each path received in TRACEPARENTS so the async test can
 * compare it with the client span. line returns the single log line that contains every given part
 * and fails on none or two.
 */
package com.valbevan.fusionreactor.it;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.opentelemetry.extension.annotations.WithSpan;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** OkHttp 4.12 calls against a JDK HttpServer on loopback: each one is an "OkHttp" transaction. */
public class OkHttpIT {
    /**
     * One client shared by every test and by Caller's enqueued calls.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static HttpServer server;
    private static String base;
    /** The traceparent header each path received. */
    private static final Map<String, String> TRACEPARENTS = new ConcurrentHashMap<>();

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the OS pick a free loopback port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One handler for every path.
        server.createContext("/", OkHttpIT::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String traceparent = exchange.getRequestHeaders().getFirst("traceparent");
        // A missing header is stored as an empty string, because ConcurrentHashMap rejects null
        // values.
        TRACEPARENTS.put(path, traceparent == null ? "" : traceparent);
        byte[] body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The body length is known, so it is sent with the headers.
        exchange.sendResponseHeaders(path.endsWith("/fail") ? 500 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    public void executedCallsRecordRequestAndResponse() throws Exception {
        // A Cookie header with two cookies, checked both raw and parsed.
        try (Response response = CLIENT.newCall(new Request.Builder().url(base + "/ok/items?color=red&size=2")
                .header("Cookie", "session=abc; lang=en").build()).execute()) {
            assertEquals("the body is peeked, not consumed", "{\"ok\":true}", response.body().string());
        }
        CLIENT.newCall(new Request.Builder().url(base + "/ok/orders")
                .post(RequestBody.create("{\"item\":7}", MediaType.get("application/json"))).build()).execute().close();
        CLIENT.newCall(new Request.Builder().url(base + "/ok/fail").build()).execute().close();
        // A file body with a non-ASCII character checks that file contents are recorded and read
        // as UTF-8.
        File json = File.createTempFile("order", ".json");
        Files.write(json.toPath(), "{\"item\":\"caf\u00e9\"}".getBytes(StandardCharsets.UTF_8));
        CLIENT.newCall(new Request.Builder().url(base + "/ok/files")
                .post(RequestBody.create(json, MediaType.get("application/json"))).build()).execute().close();

        String items = transaction(base + "/ok/items");
        assertTrue(items, items.contains("\tsubflavour=GET\t"));
        // The Url ends at the path, because the query is recorded separately.
        assertTrue(items, items.contains("Url=" + base + "/ok/items,"));
        assertTrue(items, items.contains("QueryString=color=red&size=2"));
        // The pivot keeps parameter names but replaces their values, so color=red becomes color=?.
        assertTrue(items, items.contains("__txn_pivot=/ok/items?color=?&size=?"));
        assertTrue(items, items.contains("Request/Header/Cookie=[session=abc; lang=en]"));
        // Parsed cookies appear as name=value; with the spaces dropped.
        assertTrue(items, items.contains("Request/Cookies=session=abc;lang=en;"));
        assertTrue(items, items.contains("Response/Header/Content-type=[application/json]"));
        assertTrue(items, items.contains("Response/JSON={\"ok\":true}"));
        assertTrue(items, items.contains("StatusCode=200"));
        assertTrue(items, items.contains("Response/Protocol=http/1.1"));
        assertTrue(items, items.contains("\terror=false\t"));

        String orders = transaction(base + "/ok/orders");
        assertTrue(orders, orders.contains("\tsubflavour=POST\t"));
        assertTrue(orders, orders.contains("Request/JSON={\"item\":7}"));

        String file = transaction(base + "/ok/files");
        assertTrue(file, file.contains("Request/JSON={\"item\":\"caf\u00e9\"}, "));

        String failed = transaction(base + "/ok/fail");
        assertTrue(failed, failed.contains("StatusCode=500"));
        // A 500 response marks the transaction as an error even though no exception was thrown.
        assertTrue(failed, failed.contains("\terror=true\t"));
    }

    @Test
    public void aCallThatThrowsIsOneTransactionWithItsThrowable() throws Exception {
        String refused;
        // Binds a free port and closes it right away, so a connection there is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            refused = "http://127.0.0.1:" + closed.getLocalPort() + "/refused";
        }
        try {
            CLIENT.newCall(new Request.Builder().url(refused).build()).execute();
            // fail throws AssertionError, which the IOException catch does not take.
            fail();
        } catch (IOException expected) {
            // The refused call still produces exactly one transaction, with the ConnectException
            // as its throwable.
            String txn = transaction(refused);
            assertTrue(txn, txn.contains("\terror=true\tthrowable=java.net.ConnectException"));
        }
    }

    public static class Caller {
        /** Enqueues a call and waits for its response, so this transaction is still open when the call links to it. */
        @WithSpan("okhttp-caller")
        public int enqueue(String url) throws Exception {
            // Completed on OkHttp's callback thread, and carries the result back to the thread
            // that holds the span.
            CompletableFuture<Integer> status = new CompletableFuture<>();
            CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                    // The code is still readable after close.
                    status.complete(response.code());
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    status.completeExceptionally(e);
                }
            });
            // Waits up to 10 s; a timeout or a failure is thrown and fails the test.
            return status.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void anEnqueuedCallIsALinkedTransactionWithAChildSpanThatTheRequestCarries() throws Exception {
        assertEquals(200, new Caller().enqueue(base + "/async/items?id=7"));

        String txn = transaction(base + "/async/items");
        assertTrue(txn, txn.contains("\tsubflavour=GET\t"));
        assertTrue(txn, txn.contains("QueryString=id=7"));
        assertTrue(txn, txn.contains("StatusCode=200"));
        assertTrue(txn, txn.contains("Response/JSON={\"ok\":true}"));
        // Pulls the numeric id field out of the OkHttp line so it can be found in the caller's
        // links.
        String id = txn.replaceAll(".*\tid=(\\d+)\t.*", "$1");
        String caller = line("transaction.log", "\tname=okhttp-caller\t");
        // The caller's transaction lists the enqueued call's id as its only link.
        assertTrue(caller, caller.contains("\tlinks=[" + id + "]"));

        Map<String, String> callerSpan = WithSpanIT.span("okhttp-caller");
        Map<String, String> span = WithSpanIT.span("OkHttp");
        // The OkHttp span is a child of the caller's span even though the call ran on another
        // thread.
        assertEquals(callerSpan.get("id"), span.get("parent"));
        // The header the server received is that span's context in traceparent form, flagged as
        // sampled.
        assertEquals("00-" + span.get("trace") + "-" + span.get("id") + "-01", TRACEPARENTS.get("/async/items"));
    }

    /** The one OkHttp transaction of that URL (without its query). */
    private static String transaction(String url) throws Exception {
        // The description is matched between tabs and holds the URL without its query.
        return line("transaction.log", "\tflavour=OkHttp\t", "\tdescription=" + url + "\t");
    }

    /** The one line of the log with all those parts. */
    private static String line(String log, String... parts) throws Exception {
        String found = null;
        for (String line : Files.readAllLines(new File(System.getProperty("it.log.dir"), log).toPath(), StandardCharsets.UTF_8)) {
            boolean all = true;
            for (String part : parts) {
                // A line matches only if every part is present.
                all &= line.contains(part);
            }
            if (all) {
                // A second match fails the test and shows both lines in the message.
                assertTrue("two lines with " + String.join(", ", parts) + ":\n" + found + "\n" + line, found == null);
                found = line;
            }
        }
        assertNotNull("no line with " + String.join(", ", parts) + " in " + log, found);
        return found;
    }
}
