/*
 * Drives Apache HttpAsyncClient against an embedded Jetty bound to loopback, then reads the
 * agent's transaction.log to check what was recorded for each exchange. startServer opens the
 * server on a free port before any test and stores the port that each test builds its URLs from.
 * The handler answers every path with the same JSON body, with status 500 for paths ending in
 * /fail and 200 otherwise. Each test runs its requests and closes the client, then calls
 * transaction, which polls the log until a matching HttpClient line appears and adds that
 * transaction's further lines to it.
 */
package com.valbevan.fusionreactor.it;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.CloseableHttpPipeliningClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.nio.protocol.BasicAsyncRequestProducer;
import org.apache.http.nio.protocol.BasicAsyncResponseConsumer;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Apache HttpAsyncClient 4.1 against an embedded Jetty on loopback: a single request is one "HttpClient"
 * transaction that its response closes; a pipelined batch is one "Pipeline" transaction.
 */
public class HttpAsyncClientIT {
    private static Server server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the operating system choose a free port; the port actually bound is read
        // back from the connector after start.
        server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
                // The status depends on the path alone, so /async/fail gets 500 and every other
                // path, including /async/items and /pipe/1, gets 200.
                response.setStatus(target.endsWith("/fail") ? 500 : 200);
                response.setContentType("application/json");
                response.getWriter().print("{\"ok\":true}");
                // Marking the request handled stops Jetty from treating it as unmatched and
                // answering 404 in place of this response.
                baseRequest.setHandled(true);
            }
        });
        server.start();
        // This is read after start, because the connector has a bound port only once it is open.
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void singleRequestsAreClosedByTheirResponse() throws Exception {
        String base = "http://127.0.0.1:" + port;
        try (CloseableHttpAsyncClient client = HttpAsyncClients.createDefault()) {
            // An async client's I/O reactor must be running before execute can send anything.
            client.start();
            // With a null callback the future is the only completion signal, and get blocks until
            // the response has arrived.
            HttpResponse response = client.execute(new HttpGet(base + "/async/items?id=7"), null).get();
            assertEquals(200, response.getStatusLine().getStatusCode());
            assertEquals("{\"ok\":true}", EntityUtils.toString(response.getEntity()));
            // A 500 still completes the future normally; a server error status raises no exception
            // in the client.
            assertEquals(500, client.execute(new HttpGet(base + "/async/fail"), null).get().getStatusLine().getStatusCode());
            // the body read in the callback, which runs before the future ends the transaction
            CompletableFuture<String> read = new CompletableFuture<>();
            client.execute(new HttpGet(base + "/async/callback"), new FutureCallback<HttpResponse>() {
                public void completed(HttpResponse result) {
                    try {
                        read.complete(EntityUtils.toString(result.getEntity()));
                    } catch (IOException e) {
                        read.completeExceptionally(e);
                    }
                }

                public void failed(Exception e) {
                    read.completeExceptionally(e);
                }

                public void cancelled() {
                    // cancel(false) makes read.get throw a CancellationException at once instead
                    // of waiting out its ten-second limit.
                    read.cancel(false);
                }
            });
            // The timeout bounds the wait in case no callback method is ever called.
            assertEquals("{\"ok\":true}", read.get(10, TimeUnit.SECONDS));
        }
        String callback = transaction(base + "/async/callback");
        assertTrue(callback, callback.contains("Response/JSON={\"ok\":true}"));
        // The description is matched as a whole field, so /async/items?id=7 is looked up without
        // its query string, which the test checks separately as QueryString.
        String items = transaction(base + "/async/items");
        assertTrue(items, items.contains("\tsubflavour=GET\t"));
        assertTrue(items, items.contains("QueryString=id=7"));
        assertTrue(items, items.contains("StatusCode=200"));
        assertTrue(items, items.contains("Response/Header/Content-Type=application/json"));
        assertTrue(items, items.contains("Response/JSON={\"ok\":true}"));
        assertTrue(items, items.contains("\terror=false\t"));

        // The 500 exchange must set error=true, in contrast to the error=false recorded for the
        // 200 on /async/items.
        String failed = transaction(base + "/async/fail");
        assertTrue(failed, failed.contains("StatusCode=500"));
        assertTrue(failed, failed.contains("\terror=true\t"));
    }

    @Test
    public void aJsonPostRecordsItsBody() throws Exception {
        String url = "http://127.0.0.1:" + port + "/async/orders";
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity("{\"item\":7}", ContentType.APPLICATION_JSON));
        try (CloseableHttpAsyncClient client = HttpAsyncClients.createDefault()) {
            client.start();
            client.execute(post, null).get();
        }
        String txn = transaction(url);
        assertTrue(txn, txn.contains("Request/JSON={\"item\":7}"));
    }

    @Test
    public void aFailedRequestTrapsItsException() throws Exception {
        int closed;
        // Binding port 0 and closing the socket at once gives a loopback port that is very likely
        // no longer listening, so the connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        try (CloseableHttpAsyncClient client = HttpAsyncClients.createDefault()) {
            client.start();
            // A refused connection fails the future, so get throws ExecutionException; fail is
            // reached only if something accepted the connection.
            client.execute(new HttpGet("http://127.0.0.1:" + closed + "/async/refused"), null).get();
            fail("connected to a closed port");
        } catch (ExecutionException expected) {
            // Even a connection that never opened yields an HttpClient transaction, and its
            // throwable field carries the ConnectException.
            String refused = transaction("http://127.0.0.1:" + closed + "/async/refused");
            assertTrue(refused, refused.contains("\tthrowable=java.net.ConnectException"));
        }
    }

    @Test
    public void aPipelinedBatchIsOneTransaction() throws Exception {
        HttpHost host = new HttpHost("127.0.0.1", port);
        // The pipelining client sends several requests to one host and completes a single future
        // with the list of all their responses.
        try (CloseableHttpPipeliningClient client = HttpAsyncClients.createPipelining()) {
            client.start();
            // Producers and consumers are paired by position: the first consumer reads the /pipe/1
            // response and the second reads the /pipe/2 response.
            List<HttpResponse> responses = client.execute(host,
                    Arrays.asList(new BasicAsyncRequestProducer(host, new BasicHttpRequest("GET", "/pipe/1")),
                            new BasicAsyncRequestProducer(host, new BasicHttpRequest("GET", "/pipe/2"))),
                    Arrays.asList(new BasicAsyncResponseConsumer(), new BasicAsyncResponseConsumer()), null).get();
            assertEquals(2, responses.size());
        }
        // The batch transaction is described by its request count rather than by a URL, so
        // "Requests: 2" is the lookup key.
        String batch = transaction("Requests: 2");
        assertTrue(batch, batch.contains("\tsubflavour=Pipeline\t"));
        assertTrue(batch, batch.contains("__txn_data_source=127.0.0.1"));
        // recorded from the exchange's context once the responses are in (seams S2, S3)
        assertTrue(batch, batch.contains("StatusCode=200"));
    }

    /**
     * The HttpClient line of the transaction log with that description, and its further lines (a value recorded
     * once it was written); waits for the future to close it.
     */
    private static String transaction(String description) throws Exception {
        // The log is reread on each attempt, because a transaction is written only when it closes,
        // which can be after the client call has returned.
        File log = new File(System.getProperty("it.log.dir"), "transaction.log");
        // Fifty attempts 100 ms apart give the agent about five seconds to write the line before
        // the lookup fails.
        for (int i = 0; i < 50; i++) {
            List<String> lines = log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : Arrays.asList();
            for (int l = 0; l < lines.size(); l++) {
                // Tabs on both sides force a whole-field match, so looking up /async/items does
                // not also match a longer description such as /async/items/x.
                if (lines.get(l).contains("\tflavour=HttpClient\t") && lines.get(l).contains("\tdescription=" + description + "\t")) {
                    String found = lines.get(l);
                    // A further line of the same transaction contains "txn", a tab, the second
                    // tab-separated field of the found line, and another tab.
                    String further = "txn\t" + found.split("\t")[1] + "\t";
                    for (String line : lines.subList(l, lines.size())) {
                        // Lines with a flavour field open other transactions and are skipped. The
                        // scan starts at the found line, which has a flavour field itself, so it
                        // is not appended twice.
                        found += line.contains(further) && !line.contains("\tflavour=") ? "\n" + line : "";
                    }
                    return found;
                }
            }
            Thread.sleep(100);
        }
        // Reached only after about five seconds of polling without a match; the message names the
        // log file it searched.
        throw new AssertionError("no HttpClient transaction " + description + " in " + log);
    }
}
