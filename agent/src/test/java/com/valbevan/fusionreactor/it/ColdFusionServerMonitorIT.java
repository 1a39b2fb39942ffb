package com.valbevan.fusionreactor.it;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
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
 * Runs in a JVM started with -javaagent: the packaged agent jar; the ColdFusion stand-in is loaded, as a server
 * loads its classes, through a class loader of its own (not on the class path): the agent takes the program for a
 * ColdFusion server and captures its monitor every second.
 */
public class ColdFusionServerMonitorIT {
    static ClassLoader server;

    @BeforeClass
    public static void logTheCapturesWithTheQueryCache() throws Exception {
        System.setProperty("log.coldfusionservermontior", "true");
        System.setProperty("monitor.query.enabled", "true");
        System.setProperty("monitor.query.app.enabled", "true");
        server = new URLClassLoader(new URL[]{new File(System.getProperty("coldfusion.jar")).toURI().toURL()},
                ColdFusionServerMonitorIT.class.getClassLoader());
        Class.forName("coldfusion.server.ServiceFactory", true, server);
    }

    @Test
    public void aCaptureSwitchesMonitoringOnWhenItIsOff() throws Exception {
        // the stand-in server starts with monitoring off and no search client
        waitFor(() -> (Boolean) call(service(), "isMonitoringEnabled"));
        assertTrue(read("reactor").contains("ColdFusion server seen"));
        assertTrue(read("reactor").contains("ColdFusion in-memory monitoring switched on by the agent"));
    }

    @Test
    public void twoCapturesShowTheRequestsBetweenThem() throws Exception {
        waitFor(() -> (Boolean) call(service(), "isMonitoringEnabled"));
        // the second capture from now has begun after now
        int first = lines("hitcountstats").size() + 1;
        waitFor(() -> lines("hitcountstats").size() > first);
        String[] before = fields(lines("hitcountstats").get(first));

        Object processor = server.loadClass(PROCESSOR).getDeclaredConstructor().newInstance();
        call(processor, "onRequestStart", "/index.cfm");
        call(processor, "onRequestEnd", "/index.cfm");
        call(processor, "onRequestStart", "/cart.cfm");
        call(processor, "onRequestEnd", "/cart.cfm");
        call(processor, "onRequestStart", "/api/Orders.cfc");
        call(CACHE, "runCachedQuery", "shop", null, "select * from products");
        call(CACHE, "runCachedQuery", "shop", null, "select * from products");
        call(CACHE, "runCachedQuery", "blog", "posts", "select * from posts");
        call(service(), "connectionOpened", "shopdb");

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
        // its metrics are posted after its lines: they are all there once the next capture has begun
        waitFor(() -> lines("hitcountstats").stream().anyMatch(l -> Long.parseLong(fields(l)[0]) > Long.parseLong(captureTime)));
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
        call(processor, "onRequestEnd", "/api/Orders.cfc");
    }

    @Test
    public void aRequestStartRunsWithTheAgentsMonitoringFlagOnceTheAgentSwitchedMonitoringOn() throws Exception {
        waitFor(() -> read("reactor").contains("ColdFusion in-memory monitoring switched on by the agent"));
        ThreadLocal<?> flag = (ThreadLocal<?>) Class.forName("java.mixins.fusionreactor.api.coldfusion.monitor.MonitoringStateHolder")
                .getField("MONITORING_ENABLED").get(null);
        Object[] seen = new Object[2];
        Object processor = server.loadClass(PROCESSOR).getDeclaredConstructor().newInstance();
        Thread request = new Thread(() -> {
            seen[0] = flag.get();
            call(processor, "onRequestStart", "/flag.cfm");
            seen[1] = flag.get();
            call(processor, "onRequestEnd", "/flag.cfm");
        });
        request.start();
        request.join();
        // untouched before; set around onRequestStart and put back to FALSE when it returned
        assertNull(seen[0]);
        assertEquals(Boolean.FALSE, seen[1]);
    }

    static final String PROCESSOR = "coldfusion.monitor.event.RequestMonitorEventProcessor";
    static final String CACHE = "coldfusion.tagext.io.cache.CacheTagHelper";

    static Object service() {
        return call("coldfusion.server.ServiceFactory", "getInMemoryMonitoringService");
    }

    /** Calls the method of that name of the object, or the static one of the stand-in's class of that name. */
    static Object call(Object target, String name, Object... args) {
        try {
            Class<?> type = target instanceof String ? Class.forName((String) target, true, server) : target.getClass();
            for (Method method : type.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    return method.invoke(target instanceof String ? null : target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
