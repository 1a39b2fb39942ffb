/*
 * Runs CFML pages through Lucee's tag script engine inside the @WithSpan method page(), then reads
 * the agent's tab-separated transaction and span logs to check what was recorded. The single test
 * first evaluates one page with two cfthreads, a GET to a loopback HttpServer and a call to a port
 * that was bound and then released. It asserts the thread, CFHTTP and HttpClient transactions and
 * their links to the page transaction and page span. It then runs 64 pages concurrently and checks
 * that each page's thread transactions and spans attach to that page. lines() rereads each log
 * from its start on every call, so later checks still see the first page's entries.
 */
package com.valbevan.fusionreactor.it.lucee;

import com.sun.net.httpserver.HttpServer;
import io.opentelemetry.extension.annotations.WithSpan;
import org.junit.Test;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A CFML page run by Lucee's tag engine in-process, inside a traced call (the page's transaction and span), in a
 * JVM started with -javaagent: the packaged agent: two cfthreads, a cfhttp GET to a JDK server on loopback and
 * a cfhttp to a closed port; then concurrent requests to one page of cfthreads.
 */
public class LuceeIT {

    @Test
    public void threadsAndHttpCallsAreRecordedInThePagesTrace() throws Exception {
        // Port 0 lets the OS pick a free port, and backlog 0 takes the system default; the handler
        // answers every path with the two-byte body "ok", matching the length given to
        // sendResponseHeaders.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        int closed;
        // The socket is bound to a free port and closed at once, so the second cfhttp, aimed at
        // this port, is expected to fail and yield an error transaction.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p";
        // The factory is created once by reflection and later hands out one fresh engine per
        // concurrent request.
        ScriptEngineFactory factory = (ScriptEngineFactory) Class.forName("lucee.runtime.script.CFMLTagEngineFactoryImpl")
                .getDeclaredConstructor().newInstance();
        ScriptEngine engine = factory.getScriptEngine();
        try {
            // Evaluated through page() so the whole page runs under the "page" span; thread one
            // asks for high priority, which the assertions expect as priority=10, while thread two
            // keeps the default 5.
            page(engine, "<cfthread action='run' name='one' priority='high'><cfset a = 1></cfthread>"
                    + "<cfthread action='run' name='two'><cfset b = 2></cfthread>"
                    + "<cfthread action='join' name='one,two'/>"
                    + "<cfhttp url='" + url + "?q=1' method='get' result='r' timeout='5'/>"
                    + "<cftry><cfhttp url='http://127.0.0.1:" + closed + "/x' throwonerror='true'/><cfcatch></cfcatch></cftry>");
        } finally {
            server.stop(0);
        }

        // The first matching line is this single page, because the concurrent pages are only
        // evaluated after these reads.
        Map<String, String> page = lines("transaction", "name", "page").get(0);
        Map<String, String> pageSpan = lines("spans", "name", "page").get(0);
        List<Map<String, String>> threads = lines("transaction", "flavour", "LuceeCFThread");
        assertEquals(2, threads.size());
        for (Map<String, String> thread : threads) {
            // The thread name is recovered from its quoted form in the description, so each thread
            // can be checked regardless of the order the two were logged.
            String name = thread.get("description").contains("'one'") ? "one" : "two";
            assertEquals("<cfthread action='run' name='" + name + "'>", thread.get("description"));
            assertEquals("run", thread.get("subflavour"));
            String properties = thread.get("properties");
            assertTrue(properties, properties.contains("action=run") && properties.contains("name=" + name)
                    && properties.contains("priority=" + (name.equals("one") ? 10 : 5)));
            // The page's links field is a text list, so contains only checks that this thread's id
            // appears somewhere in it.
            assertTrue(page.get("links"), page.get("links").contains(thread.get("id")));
        }

        List<Map<String, String>> cfhttp = lines("transaction", "flavour", "CFHTTP");
        List<Map<String, String>> httpClient = lines("transaction", "flavour", "HttpClient");
        assertEquals(2, cfhttp.size());
        assertEquals(2, httpClient.size());
        // The GET is expected first because the page issues it before the refused call; index 1 of
        // both lists pairs up the refused call in the same way.
        Map<String, String> get = cfhttp.get(0);
        assertEquals(url, get.get("description"));
        assertEquals("GET", get.get("subflavour"));
        assertEquals(page.get("id"), get.get("parent"));
        // The properties map text must open with these three entries in this order; the remaining
        // entries are only checked with contains below.
        assertTrue(get.get("properties"), get.get("properties").startsWith("{QueryString=q=1, method=GET, Url=" + url + ", "));
        assertTrue(get.get("properties"), get.get("properties").contains("result=r, throw on error=false, timeout="));
        assertEquals("false", get.get("error"));
        // The links field must hold exactly one id in brackets: that of the HttpClient transaction
        // made by this cfhttp.
        assertEquals("[" + httpClient.get(0).get("id") + "]", get.get("links"));
        assertEquals(url, httpClient.get(0).get("description"));

        Map<String, String> refused = cfhttp.get(1);
        assertEquals("true", refused.get("error"));
        assertEquals("[" + httpClient.get(1).get("id") + "]", refused.get("links"));
        assertEquals("true", httpClient.get(1).get("error"));

        // the threads' and the calls' spans continue the page's trace
        List<Map<String, String>> spans = lines("spans", "name", "LuceeCFThread");
        spans.addAll(lines("spans", "name", "HttpClient"));
        // Two thread spans plus two HttpClient spans, each expected as a direct child of the page
        // span.
        assertEquals(4, spans.size());
        for (Map<String, String> span : spans) {
            assertEquals(pageSpan.get("trace"), span.get("trace"));
            assertEquals(pageSpan.get("id"), span.get("parent"));
        }

        // 64 requests (an engine, so a page context, each) to one page, 16 at a time, of 10 cfthreads each: each
        // page links its own cfthreads, named after its request, in its trace
        ExecutorService pool = Executors.newFixedThreadPool(16);
        List<Future<?>> requests = new ArrayList<>();
        // The first page's two threads are seeded in, because the log read later still holds them;
        // the loop adds 640 more names, r0-0 to r63-9.
        Set<String> expected = new HashSet<>(Arrays.asList("<cfthread action='run' name='one'>", "<cfthread action='run' name='two'>"));
        for (int n = 0; n < 64; n++) {
            String name = "r" + n;
            for (int i = 0; i < 10; i++) {
                expected.add("<cfthread action='run' name='" + name + "-" + i + "'>");
            }
            // Each task binds its own n into its own engine, so the CFML names its threads after
            // the request, for example r7-3; name is a fresh local per iteration so the lambda can
            // capture it.
            requests.add(pool.submit(() -> {
                ScriptEngine request = factory.getScriptEngine();
                request.put("n", name);
                // A join with no name waits for all of the page's threads before page() returns.
                page(request, "<cfloop index='i' from='0' to='9'><cfthread action='run' name='#n#-#i#'><cfset a = 1></cfthread></cfloop>"
                        + "<cfthread action='join'/>");
                return null;
            }));
        }
        for (Future<?> request : requests) {
            // get() blocks until the request ends and rethrows any failure in it, failing the
            // test.
            request.get();
        }
        pool.shutdown();
        Set<String> descriptions = new HashSet<>();
        // A set comparison catches both missing and unexpected thread names, though not
        // duplicates.
        lines("transaction", "flavour", "LuceeCFThread").forEach(t -> descriptions.add(t.get("description")));
        assertEquals(expected, descriptions);
        // skip(1) drops the first page, which links only two threads; each remaining page must
        // link exactly 10 ids, counted by splitting on commas.
        lines("transaction", "name", "page").stream().skip(1).forEach(p -> assertEquals(p.get("links"), 10, p.get("links").split(",").length));
        Map<String, String> traces = new HashMap<>();
        // Maps each page span id to its trace, so each thread span can be checked against the
        // trace of its own parent page.
        lines("spans", "name", "page").forEach(p -> traces.put(p.get("id"), p.get("trace")));
        Set<String> parents = new HashSet<>();
        for (Map<String, String> span : lines("spans", "name", "LuceeCFThread")) {
            assertEquals(traces.get(span.get("parent")), span.get("trace"));
            parents.add(span.get("parent"));
        }
        // The 64 concurrent pages plus the first page each parent thread spans, giving 65 distinct
        // parent ids.
        assertEquals(65, parents.size());
    }

    @WithSpan("page")
    public void page(ScriptEngine engine, String cfml) throws Exception {
        engine.eval(cfml);
    }

    /** The fields of each line of that agent log whose field has that value, in the order written. */
    private static List<Map<String, String>> lines(String log, String field, String value) throws Exception {
        List<Map<String, String>> found = new ArrayList<>();
        // The folder comes from the it.log.dir system property; each line is split on tabs into
        // key=value parts at the first '=', so values may themselves contain '=', and parts with
        // no key are skipped.
        for (String line : Files.readAllLines(new File(System.getProperty("it.log.dir"), log + ".log").toPath(), StandardCharsets.UTF_8)) {
            Map<String, String> fields = new HashMap<>();
            for (String part : line.split("\t")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    fields.put(part.substring(0, eq), part.substring(eq + 1));
                }
            }
            // Written as value.equals(...) so a line missing the field simply does not match.
            if (value.equals(fields.get(field))) {
                found.add(fields);
            }
        }
        return found;
    }
}
