/*
 * Runs Apache HttpClient 4 and Commons HttpClient 3 requests against a JDK HttpServer on loopback,
 * then checks both the agent's transaction.log and the trace context the server received.
 * startServer binds the server and sets base before any test. For every request, answer drains the
 * body, stores the traceparent header under the request path in TRACEPARENTS, and replies with
 * JSON, using 500 for /fail paths. execute4 and execute3 each send one request with a session
 * cookie and read the whole response; the GETs routed through Caller run inside a named span.
 * transaction then picks out the single log line for a path, and assertTraceContextSent compares
 * the logged caller span with the stored header.
 */
package com.valbevan.fusionreactor.it;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.opentelemetry.extension.annotations.WithSpan;
import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Apache HttpClient 4.5 {@code execute} and Commons HttpClient 3.1 {@code executeMethod}, run against a JDK
 * HttpServer on loopback: each call is one "HttpClient" transaction in the transaction log. The GETs run
 * inside a {@code @WithSpan} method, whose span is the context the server must receive.
 */
public class HttpClientIT {
    private static HttpServer server;
    private static String base;
    /** The traceparent header each path received. */
    private static final Map<String, String> TRACEPARENTS = new ConcurrentHashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context "/" matches every path, so this one handler answers all requests.
        server.createContext("/", HttpClientIT::answer);
        server.start();
        // The address is read after binding, so base carries the real port; the tests build both
        // their URLs and the expected transaction descriptions from it.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws java.io.IOException {
        // The request body is read in full before replying, so a POST's entity is consumed before
        // the response goes out.
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        String traceparent = exchange.getRequestHeaders().getFirst("traceparent");
        // A missing header is stored as an empty string because ConcurrentHashMap rejects null
        // values; the empty entry then fails the traceparent comparison.
        TRACEPARENTS.put(exchange.getRequestURI().getPath(), traceparent == null ? "" : traceparent);
        boolean fail = exchange.getRequestURI().getPath().endsWith("/fail");
        byte[] body = (fail ? "{\"error\":\"boom\"}" : "{\"ok\":true}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // Passing the exact body length sends a fixed Content-Length instead of using chunked
        // encoding.
        exchange.sendResponseHeaders(fail ? 500 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- Apache HttpClient 4

    private static void execute4(HttpUriRequest request, HttpContext... context) throws Exception {
        BasicCookieStore cookies = new BasicCookieStore();
        BasicClientCookie cookie = new BasicClientCookie("session", "abc");
        cookie.setDomain("127.0.0.1");
        cookie.setPath("/");
        cookies.addCookie(cookie);
        try (CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookies).build();
             CloseableHttpResponse response = context.length == 0 ? client.execute(request) : client.execute(request, context[0])) {
            // The entity is read to its end before try-with-resources closes the response and then
            // the client, in reverse order of opening.
            EntityUtils.toString(response.getEntity());
        }
    }

    /**
     * Each annotated method wraps its client call in a span named hc4-caller or hc3-caller, and
     * assertTraceContextSent finds that span by name in spans.log.
     */
    public static class Caller {
        @WithSpan("hc4-caller")
        public void get4(String url) throws Exception {
            execute4(new HttpGet(url));
        }

        @WithSpan("hc3-caller")
        public void get3(String url) throws Exception {
            execute3(new GetMethod(url));
        }
    }

    @Test
    public void httpClient4GetWithQueryAndCookie() throws Exception {
        new Caller().get4(base + "/hc4/items?id=7&sort=asc");

        // transaction takes the path alone, because the description it matches is base plus the
        // path, without the query string.
        String txn = transaction("/hc4/items");
        assertTrue(txn, txn.contains("\tsubflavour=GET\t"));
        // The trailing comma shows that Url is recorded without the query string, which is
        // recorded under QueryString instead.
        assertTrue(txn, txn.contains("Url=" + base + "/hc4/items,"));
        assertTrue(txn, txn.contains("QueryString=id=7&sort=asc"));
        assertTrue(txn, txn.contains("Request/Cookies=session=abc;"));
        assertTrue(txn, txn.contains("StatusCode=200"));
        assertTrue(txn, txn.contains("Response/Header/Content-type=application/json"));
        assertTrue(txn, txn.contains("Response/JSON={\"ok\":true}"));
        // The pivot replaces each query value with ?, so id=7&sort=asc becomes id=?&sort=?.
        assertTrue(txn, txn.contains("__txn_pivot=" + base + "/hc4/items?id=?&sort=?"));
        assertTrue(txn, txn.contains("\terror=false\t"));
        assertTraceContextSent("/hc4/items", "hc4-caller");
    }

    @Test
    public void httpClient4PostOfJson() throws Exception {
        HttpPost post = new HttpPost(base + "/hc4/orders");
        post.setEntity(new StringEntity("{\"item\":7}", ContentType.APPLICATION_JSON));
        execute4(post);

        String txn = transaction("/hc4/orders");
        assertTrue(txn, txn.contains("\tsubflavour=POST\t"));
        assertTrue(txn, txn.contains("Request/JSON={\"item\":7}"));
        assertTrue(txn, txn.contains("StatusCode=200"));
    }

    @Test
    public void httpClient4ServerErrorFlagsTheTransaction() throws Exception {
        execute4(new HttpGet(base + "/hc4/fail"));

        String txn = transaction("/hc4/fail");
        assertTrue(txn, txn.contains("StatusCode=500"));
        assertTrue(txn, txn.contains("\terror=true\t"));
    }

    @Test
    public void httpClient4WithAPlainContextStillRecordsTheResponse() throws Exception {
        // A plain BasicHttpContext sends the request through the execute overload that takes a
        // context; the response must still be recorded.
        execute4(new HttpGet(base + "/hc4/context"), new BasicHttpContext());

        String txn = transaction("/hc4/context");
        assertTrue(txn, txn.contains("StatusCode=200"));
        assertTrue(txn, txn.contains("Response/Protocol=HTTP/1.1"));
    }

    // ---- Commons HttpClient 3

    private static void execute3(org.apache.commons.httpclient.HttpMethod method) throws Exception {
        org.apache.commons.httpclient.HttpClient client = new org.apache.commons.httpclient.HttpClient();
        client.getState().addCookie(new Cookie("127.0.0.1", "session", "abc", "/", null, false));
        try {
            client.executeMethod(method);
            // The body is read while the connection is still held; releaseConnection afterwards
            // gives the connection back.
            method.getResponseBody();
        } finally {
            // This runs in finally, so the connection is released even when executeMethod throws.
            method.releaseConnection();
        }
    }

    @Test
    public void httpClient3GetWithQueryAndCookie() throws Exception {
        // The GET goes through Caller so that it runs inside the hc3-caller span.
        new Caller().get3(base + "/hc3/items?id=7");

        String txn = transaction("/hc3/items");
        assertTrue(txn, txn.contains("\tsubflavour=GET\t"));
        assertTrue(txn, txn.contains("QueryString=id=7"));
        assertTrue(txn, txn.contains("Request/Cookies=session=abc;"));
        assertTrue(txn, txn.contains("StatusCode=200"));
        assertTrue(txn, txn.contains("Response/JSON={\"ok\":true}"));
        assertTrue(txn, txn.contains("\terror=false\t"));
        assertTraceContextSent("/hc3/items", "hc3-caller");
    }

    @Test
    public void httpClient3PostOfJson() throws Exception {
        PostMethod post = new PostMethod(base + "/hc3/orders");
        post.setRequestEntity(new StringRequestEntity("{\"item\":7}", "application/json", "UTF-8"));
        execute3(post);

        String txn = transaction("/hc3/orders");
        assertTrue(txn, txn.contains("\tsubflavour=POST\t"));
        assertTrue(txn, txn.contains("Request/JSON={\"item\":7}"));
    }

    @Test
    public void httpClient3ServerErrorFlagsTheTransaction() throws Exception {
        execute3(new GetMethod(base + "/hc3/fail"));

        String txn = transaction("/hc3/fail");
        assertTrue(txn, txn.contains("StatusCode=500"));
        assertTrue(txn, txn.contains("\terror=true\t"));
    }

    // ---- helpers

    /** The server got the context of the caller's span (the client transaction starts no span of its own). */
    private static void assertTraceContextSent(String path, String callerSpan) throws Exception {
        String span = null;
        // The last line that names the span wins, so if the span was logged more than once, its
        // newest entry is the one compared.
        for (String line : Files.readAllLines(new File(System.getProperty("it.log.dir"), "spans.log").toPath(), StandardCharsets.UTF_8)) {
            if (line.contains("\tname=" + callerSpan + "\t")) {
                span = line;
            }
        }
        assertNotNull("no span " + callerSpan, span);
        // The trace and span ids are cut from the tab-delimited trace= and id= fields of that span
        // line.
        String trace = span.replaceAll(".*\ttrace=(\\w+)\t.*", "$1");
        String id = span.replaceAll(".*\tid=(\\w+)\t.*", "$1");
        // The expected header follows the W3C traceparent layout: version 00, the trace id, the
        // caller span's id as parent, and flags 01 (sampled).
        assertEquals(span, "00-" + trace + "-" + id + "-01", TRACEPARENTS.get(path));
    }

    /** The one HttpClient transaction of that path (the log is written when the transaction closes), with its further lines. */
    private static String transaction(String path) throws Exception {
        File log = new File(System.getProperty("it.log.dir"), "transaction.log");
        String found = null;
        // The log is read once, without retry, so the transaction must already be written when the
        // synchronous call returns; a missing file makes readAllLines throw.
        java.util.List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            // Tabs on both sides make the description match exactly base plus path, so a path
            // never matches a longer path that starts with it.
            if (line.contains("\tflavour=HttpClient\t") && line.contains("\tdescription=" + base + path + "\t")) {
                // A second match fails the test, so each path must produce exactly one
                // transaction, which is why every test uses a distinct path.
                if (found != null) {
                    fail("two transactions for " + path + ":\n" + found + "\n" + line);
                }
                found = line;
            }
        }
        assertNotNull("no HttpClient transaction for " + path, found);
        // A further line contains "txn", a tab, the second tab-separated field of the found line,
        // and another tab.
        String further = "txn\t" + found.split("\t")[1] + "\t";
        // indexOf finds the found line, and the scan starts there; lines with a flavour field
        // belong to other transactions and are skipped.
        for (String line : lines.subList(lines.indexOf(found), lines.size())) {
            found += line.contains(further) && !line.contains("\tflavour=") ? "\n" + line : "";
        }
        return found;
    }
}
