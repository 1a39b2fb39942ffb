/*
 * Starts embedded Jetty servers in the test JVM, sends them requests with HttpURLConnection and
 * checks the lines the agent writes for those requests to the transaction and span logs in the
 * it.log.dir directory. The first test serves ShopHandler directly and checks the transaction's
 * name, status code, request details and error capture. The second test nests StepHandler in a
 * ContextHandler on a server with one worker thread and checks that each request gets its own
 * trace. get adds a traceparent header only to URLs ending in /traced, so only those requests
 * continue TRACE_ID's trace.
 */
package com.valbevan.fusionreactor.it;

import io.opentelemetry.extension.annotations.SpanAttribute;
import io.opentelemetry.extension.annotations.WithSpan;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.junit.Test;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Requests through an embedded Jetty server (a HandlerWrapper) become JettyHandler transactions. */
public class JettyHandlerIT {

    /** The handler the server wraps: /jetty/missing is answered 404, /jetty/boom throws. */
    public static class ShopHandler extends AbstractHandler {
        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
            // The check comes before anything is written, so the exception leaves handle uncaught
            // and the client sees the 500 the test expects for /jetty/boom.
            if (target.endsWith("/boom")) {
                throw new IllegalStateException("handler failed");
            }
            // The target is the full path here because no context strips a prefix, so
            // /jetty/missing gets 404 and every other path, such as /jetty/items, gets 200.
            response.setStatus(target.endsWith("/missing") ? 404 : 200);
            response.getWriter().print("shop");
            // Marks the request as answered so Jetty does not treat it as unhandled.
            baseRequest.setHandled(true);
        }
    }

    @Test
    public void eachRequestIsATransactionNamedAfterTheWrappedHandlerWithItsStatusCode() throws Exception {
        // Port 0 lets the OS pick a free loopback port, and the chosen port is read back from the
        // first connector below.
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        server.setHandler(new ShopHandler());
        server.start();
        try {
            // The cast holds because the address constructor gives the server a ServerConnector as
            // its only connector.
            String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/jetty/";
            // The query string must reach the transaction both whole and split into parameters, as
            // the items checks below show.
            assertEquals(200, get(base + "items?color=red&size=2"));
            assertEquals(200, get(base + "traced"));
            assertEquals(404, get(base + "missing"));
            assertEquals(500, get(base + "boom"));

            // transaction matches the description up to the end of the path, so this finds the
            // request that was sent with ?color=red&size=2.
            String items = transaction(base + "items");
            // The transaction is named after the handler class the server wraps, ShopHandler, with
            // tabs on both sides for an exact match.
            assertTrue(items, items.contains("\tname=" + ShopHandler.class.getName() + "\t"));
            assertTrue(items, items.contains("error=false"));
            assertTrue(items, items.contains("QueryString=color=red&size=2"));
            assertTrue(items, items.contains("color=[red]") && items.contains("size=[2]"));
            assertTrue(items, items.contains("Request/Method=GET"));
            assertTrue(items, items.contains("Request/Header/User-Agent="));
            assertTrue(items, items.contains("StatusCode=200"));
            // The status code also picks a metric series for each code, here statuscode/200.
            assertTrue(items, items.contains("series=[/transit/global/WebTransactions/statuscode/200]"));

            String missing = transaction(base + "missing");
            assertTrue(missing, missing.contains("StatusCode=404"));
            assertTrue(missing, missing.contains("series=[/transit/global/WebTransactions/statuscode/404]"));

            // the request's SERVER span continues the caller's trace
            String spans = new String(Files.readAllBytes(new File(System.getProperty("it.log.dir"), "spans.log").toPath()), StandardCharsets.UTF_8);
            // The tabs around the trace field make this an exact match on the whole id rather than
            // a prefix match.
            assertTrue(spans, spans.contains("\tkind=SERVER\ttrace=" + TRACE_ID + "\t"));

            String boom = transaction(base + "boom");
            // The thrown exception marks the transaction as an error, and its throwable is
            // recorded as the class name followed by the message.
            assertTrue(boom, boom.contains("error=true\tthrowable=java.lang.IllegalStateException: handler failed"));
        } finally {
            // The server is stopped in finally so a failed assertion does not leave its port and
            // threads open for later tests.
            server.stop();
        }
    }

    /** Under a ContextHandler, whose handle calls HandlerWrapper.handle again; calls a @WithSpan method unless under /quiet. */
    public static class StepHandler extends AbstractHandler {
        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
            // ContextHandler strips /ctx, so the targets look like /quiet/traced; for those the
            // short-circuit never calls step, and otherwise step's true result marks the request
            // handled.
            baseRequest.setHandled(target.startsWith("/quiet") || step(request.getRequestURL().toString()));
        }

        /**
         * The agent turns each call into a span named step whose url attribute is the request URL,
         * which the test uses to find each request's span.
         */
        @WithSpan("step")
        public boolean step(@SpanAttribute("url") String url) {
            return true;
        }
    }

    @Test
    public void requestsUnderAContextHandlerOnOneThreadEachHaveTheirOwnTraceWithTheirSpansUnderTheServerSpan() throws Exception {
        // At most three threads and at least one; with reserved threads off, the acceptor, the
        // selector and a single worker use all of them, so every request runs on the same worker
        // thread.
        QueuedThreadPool pool = new QueuedThreadPool(3, 1);
        pool.setReservedThreads(0); // the acceptor, the selector and one thread serving every request
        Server server = new Server(pool);
        // One acceptor and one selector, matching the thread budget of the pool.
        ServerConnector connector = new ServerConnector(server, 1, 1);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ContextHandler context = new ContextHandler("/ctx");
        context.setHandler(new StepHandler());
        server.setHandler(context);
        server.start();
        try {
            String base = "http://127.0.0.1:" + connector.getLocalPort() + "/ctx/";
            // This request carries a traceparent with TRACE_ID but calls no @WithSpan method, and
            // it runs on the same worker thread as the requests after it.
            assertEquals(200, get(base + "quiet/traced")); // a traced request whose handler starts no span
            Set<String> traces = new HashSet<>();
            for (String path : new String[]{"traced", "a", "b"}) {
                String url = base + path;
                assertEquals(200, get(url));
                // Finds the step span whose url attribute is this URL and splits it on tabs: field
                // 3 is its trace field, and field 5 is its parent field with the seven-character
                // label dropped to leave the id.
                String[] step = JerseyIT.line("spans", "\tname=step\t", "{url=" + url + "}").split("\t");
                // the step's parent is the request's SERVER span, in the same trace
                JerseyIT.line("spans", "\tkind=SERVER\t" + step[3] + "\tid=" + step[5].substring(7) + "\t");
                // Three distinct trace values for three requests show that no request reused
                // another's trace on the shared thread.
                traces.add(step[3]);
            }
            assertEquals(traces.toString(), 3, traces.size());
            // Only /traced sent a traceparent, so only its trace may be the caller's.
            assertTrue(traces.toString(), traces.contains("trace=" + TRACE_ID));
        } finally {
            server.stop();
        }
    }

    /**
     * The trace id sent in the traceparent header of every /traced request and looked for in the
     * span logs.
     */
    private static final String TRACE_ID = "4bf92f3577b34da6a3ce929d0e0e4736";

    private static int get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The header uses the W3C traceparent form: version 00, this trace id, a parent span id
        // and flags 01 (sampled).
        if (url.endsWith("/traced")) {
            connection.setRequestProperty("traceparent", "00-" + TRACE_ID + "-00f067aa0ba902b7-01");
        }
        try {
            // getResponseCode returns a 404 or 500 as a number instead of throwing, which lets the
            // tests assert error codes.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /** The JettyHandler line of the transaction log whose description is url; waits for the server thread to close it. */
    private static String transaction(String url) throws Exception {
        File log = new File(System.getProperty("it.log.dir"), "transaction.log");
        // Up to 50 tries 100 ms apart, about 5 s in all, before the AssertionError.
        for (int i = 0; i < 50; i++) {
            if (log.exists()) {
                for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                    // The tabs keep a URL from matching a longer URL that starts with it; the
                    // description holds the URL without its query.
                    if (line.contains("\tflavour=JettyHandler\t") && line.contains("\tdescription=" + url + "\t")) {
                        return line;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no JettyHandler transaction for " + url + " in " + log);
    }
}
