package com.valbevan.fusionreactor.it;

import com.valbevan.fusionreactor.agent.osgi.PluginHost;
import com.valbevan.fusionreactor.config.AgentConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.log.ILogAPI;
import io.opentelemetry.extension.annotations.WithSpan;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs in a JVM started with -javaagent: the packaged agent jar: lines submitted to the log plugin's API, and the new
 * lines of the files its scraper's targets match (read every 5 s), reach the plugin's log store (read here through the
 * OSGi registry).
 */
public class LogObservabilityIT {

    /** Its call is a span (otel annotations are on for the tests): the entries carry its trace id. */
    public static class Request {
        @WithSpan("log-request")
        public void submit(ILogAPI api, String path) {
            api.submitLog(path, "request", "GET /x 200", Level.WARNING, new IllegalStateException("boom"), false, null, 1234L);
        }
    }

    @Test
    public void aSubmittedLineAndItsThrowableBecomeTwoEntriesWithTheSampledTraceId() throws Exception {
        BundleContext context = PluginHost.getFramework().getBundleContext();
        for (int i = 0; i < 100 && context.getServiceReference(ILogAPI.class) == null; i++) {
            Thread.sleep(100);
        }
        ILogAPI api = context.getService(context.getServiceReference(ILogAPI.class));
        String path = new File(System.getProperty("it.log.dir"), "request.log").getAbsolutePath();

        new Request().submit(api, path);
        String traceId = WithSpanIT.span("log-request").get("trace");

        List<Object> entries = awaitEntries(path, new ArrayList<>(), 2);
        assertEquals("GET /x 200", text(entries.get(0)));
        assertTrue(text(entries.get(1)), text(entries.get(1)).startsWith("java.lang.IllegalStateException: boom\n\tat "));
        for (Object entry : entries) {
            assertEquals("WARNING TRANSACTION FusionReactor false 1234 " + traceId, call(entry, "getLevel") + " " + call(entry, "getFrDataType") + " "
                    + call(entry, "getApp") + " " + call(entry, "isScraped") + " " + call(entry, "getTimestamp") + " " + call(entry, "getTraceID"));
            assertEquals(Thread.currentThread(), call(entry, "getSourceThread"));
        }
    }

    @Test
    public void appendedLinesReachTheStoreOnceWithAStackTraceJoinedByItsRule() throws Exception {
        File dir = Files.createTempDirectory("fr-scrape").toFile();
        File log = new File(dir, "app.log");
        append(log, "caf\u00e9 opened\n");
        AgentConfiguration config = AgentConfiguration.getInstance();
        config.setValue("log.multiline.0.files", dir + File.separator + "*.log");
        config.setValue("log.multiline.0.pattern", ".*Exception.*|\\s+at .*");
        config.setValue("log.multiline.0.lookahead", "true");
        config.setValue("log.scrape.targets", dir + File.separator + "*.log");
        try {
            List<Object> entries = awaitEntries(log.getAbsolutePath(), new ArrayList<>(), 1);
            assertTrue(text(entries.get(0)), text(entries.get(0)).endsWith(" opened"));
            assertEquals("scraped, default type, default application",
                    "true DEFAULT FusionReactor null", call(entries.get(0), "isScraped") + " " + call(entries.get(0), "getFrDataType")
                            + " " + call(entries.get(0), "getApp") + " " + call(entries.get(0), "getTraceID"));

            // the offset counts bytes: the line after the two-byte character is read whole
            // a line that does not continue the block ends it; the last block ends when it idles for 5 s
            append(log, "second line\njava.lang.IllegalStateException: boom\n\tat a.B.c(B.java:1)\n\tat a.B.main(B.java:2)\nafter the trace\n"
                    + "java.lang.RuntimeException: last\n\tat a.B.d(B.java:3)\n");
            awaitEntries(log.getAbsolutePath(), entries, 5);
            Thread.sleep(6000); // one more scrape run adds nothing

            List<String> texts = new ArrayList<>();
            for (Object entry : awaitEntries(log.getAbsolutePath(), entries, 5).subList(1, entries.size())) {
                texts.add(text(entry));
            }
            assertEquals(Arrays.asList("second line",
                    "java.lang.IllegalStateException: boom\n\tat a.B.c(B.java:1)\n\tat a.B.main(B.java:2)",
                    "after the trace", "java.lang.RuntimeException: last\n\tat a.B.d(B.java:3)"), texts);
            String offsets = config.getStringValue("log.scrape.offsets");
            assertTrue(offsets, offsets.contains("\"" + log.getAbsolutePath() + "\":" + log.length()));
        } finally {
            config.setValue("log.scrape.targets", " ");
            log.delete();
            dir.delete();
        }
    }

    /** Drains the store into {@code entries} (those of the path only) until it holds {@code count} entries or 30 s pass. */
    private static List<Object> awaitEntries(String path, List<Object> entries, int count) throws Exception {
        BundleContext context = PluginHost.getFramework().getBundleContext();
        long end = System.currentTimeMillis() + 30000;
        do {
            ServiceReference<?> store = context.getServiceReference("com.valbevan.fusionreactor.plugin.observability.log.internal.store.ILogStore");
            if (store != null) {
                for (Object entry : (List<?>) call(context.getService(store), "collect")) {
                    if (path.equals(call(entry, "getFilepath"))) {
                        entries.add(entry);
                    }
                }
            }
            if (entries.size() >= count) {
                break;
            }
            Thread.sleep(200);
        } while (System.currentTimeMillis() < end);
        return entries;
    }

    /** The store and its entries are classes of the plugin bundle: called by reflection. */
    private static Object call(Object target, String method) throws Exception {
        java.lang.reflect.Method m = target.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    private static String text(Object entry) throws Exception {
        return (String) call(entry, "getText");
    }

    private static void append(File file, String text) throws Exception {
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
