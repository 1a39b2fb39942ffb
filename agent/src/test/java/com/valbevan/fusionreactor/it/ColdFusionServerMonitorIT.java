package com.valbevan.fusionreactor.it;

import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheTagHelper;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs in a JVM started with -javaagent: the packaged agent jar, with the ColdFusion stand-in on the class path:
 * the agent takes the program for a ColdFusion server and captures its monitor every second.
 */
public class ColdFusionServerMonitorIT {

    @BeforeClass
    public static void logTheCapturesWithTheQueryCache() {
        System.setProperty("log.coldfusionservermontior", "true");
        System.setProperty("monitor.query.enabled", "true");
        System.setProperty("monitor.query.app.enabled", "true");
    }

    @Test
    public void aCaptureSwitchesMonitoringOnWhenItIsOff() throws Exception {
        // the stand-in server starts with monitoring off and no search client
        waitFor(() -> ServiceFactory.getInMemoryMonitoringService().isMonitoringEnabled());
        assertTrue(read("agent").contains("ColdFusion in-memory monitoring switched on by the agent"));
    }

    @Test
    public void twoCapturesShowTheRequestsBetweenThem() throws Exception {
        waitFor(() -> ServiceFactory.getInMemoryMonitoringService().isMonitoringEnabled());
        // the second capture from now has begun after now
        int first = lines("hitcountstats").size() + 1;
        waitFor(() -> lines("hitcountstats").size() > first);
        String[] before = fields(lines("hitcountstats").get(first));

        RequestMonitorEventProcessor processor = new RequestMonitorEventProcessor();
        processor.onRequestStart("/index.cfm");
        processor.onRequestEnd("/index.cfm");
        processor.onRequestStart("/cart.cfm");
        processor.onRequestEnd("/cart.cfm");
        processor.onRequestStart("/api/Orders.cfc");
        CacheTagHelper.runCachedQuery("shop", null, "select * from products");
        CacheTagHelper.runCachedQuery("shop", null, "select * from products");
        CacheTagHelper.runCachedQuery("blog", "posts", "select * from posts");
        ServiceFactory.getInMemoryMonitoringService().connectionOpened("shopdb");

        long total = Long.parseLong(before[13]) + 3;
        waitFor(() -> lines("hitcountstats").stream().anyMatch(l -> Long.parseLong(fields(l)[13]) == total));
        List<String> after = lines("hitcountstats").subList(first + 1, lines("hitcountstats").size());
        long deltas = 0;
        String[] last = null;
        for (String line : after) {
            last = fields(line);
            deltas += Long.parseLong(last[14]);
            if (Long.parseLong(last[13]) == total) {
                break;
            }
        }
        // hit counts (template, remote CFC, total) and the total's delta over the captures since the first
        assertEquals(Long.parseLong(before[3]) + 2, Long.parseLong(last[3]));
        assertEquals(Long.parseLong(before[9]) + 1, Long.parseLong(last[9]));
        assertEquals(3, deltas);

        String captureTime = last[0];
        Map<String, String> metrics = metrics(captureTime);
        assertEquals(last[14], metrics.get("DELTATOTALHITCOUNT"));
        assertEquals("1", metrics.get("REQRUNNING"));
        assertEquals("1", metrics.get("CFCREQRUNNING"));
        assertEquals("1", metrics.get("CFTHREADSRUNNING"));
        assertEquals("0", metrics.get("REQQUEUED"));
        assertEquals("2", metrics.get("CACHEDQUERYCOUNT"));
        assertEquals("1", metrics.get("SERVERCACHEDQUERYCOUNT/shop"));
        assertEquals("1", metrics.get("APPCACHEDQUERYCOUNT/blog"));
        assertNull("taken out before posting", metrics.get("QUERYCACHEHITRATIO"));
        assertTrue(lines("realtimestats").stream().anyMatch(l -> fields(l)[0].equals(captureTime)));
        assertTrue(lines("dbpoolstats").stream().anyMatch(l -> String.join(" ", fields(l)).startsWith(captureTime)
                && String.join(" ", fields(l)).endsWith(" shopdb 0 1 1")));
        processor.onRequestEnd("/api/Orders.cfc");
    }

    @Test
    public void aRequestStartRunsWithTheAgentsMonitoringFlagOnceTheAgentSwitchedMonitoringOn() throws Exception {
        waitFor(() -> read("agent").contains("ColdFusion in-memory monitoring switched on by the agent"));
        ThreadLocal<?> flag = (ThreadLocal<?>) Class.forName("java.mixins.fusionreactor.api.coldfusion.monitor.MonitoringStateHolder")
                .getField("MONITORING_ENABLED").get(null);
        Object[] seen = new Object[2];
        RequestMonitorEventProcessor processor = new RequestMonitorEventProcessor();
        Thread request = new Thread(() -> {
            seen[0] = flag.get();
            processor.onRequestStart("/flag.cfm");
            seen[1] = flag.get();
            processor.onRequestEnd("/flag.cfm");
        });
        request.start();
        request.join();
        // untouched before; set around onRequestStart and put back to FALSE when it returned
        assertNull(seen[0]);
        assertEquals(Boolean.FALSE, seen[1]);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    static String read(String log) throws Exception {
        File file = new File(System.getProperty("it.log.dir"), log + ".log");
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    static List<String> lines(String log) {
        try {
            List<String> lines = new ArrayList<>();
            for (String line : read(log).split("\n")) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
            return lines;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields of a log line's message (after its date, time and level). */
    static String[] fields(String line) {
        String[] all = line.trim().split(" ");
        String[] message = new String[all.length - 3];
        System.arraycopy(all, 3, message, 0, message.length);
        return message;
    }

    /** Value of each metric of the capture, by its series (under the realtime path). */
    static Map<String, String> metrics(String captureTime) {
        Map<String, String> metrics = new HashMap<>();
        for (String line : lines("metrics")) {
            if (line.contains("\ttime=" + captureTime + "\t")) {
                String name = line.replaceAll(".*series=/com/valbevan/fusionreactor/frec/realtime/([^\t]*)\t.*", "$1");
                metrics.put(name, line.replaceAll(".*\tvalue=([^\t]*)\t.*", "$1"));
            }
        }
        return metrics;
    }
}
