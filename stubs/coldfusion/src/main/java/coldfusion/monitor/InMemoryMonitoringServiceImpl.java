/*
 * Stand-in for Adobe ColdFusion's in-memory monitoring service (the server monitor's figures), which no
 * package registry serves: the members the agent reaches, plus what the stand-in server is told (requests
 * by RequestMonitorEventProcessor, datasource connections). Every figure is computed from that.
 */
package coldfusion.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InMemoryMonitoringServiceImpl {
    /** Requests that run at once; later ones queue. */
    static final int SIMULTANEOUS_REQUESTS = 25;

    private boolean monitoringEnabled;
    /** Hits by kind (TEMPLATEHITCOUNT, RCFCHITCOUNT, FLASHHITCOUNT, TOTALHITCOUNT), counted while monitoring. */
    private final Map<String, Long> hitCounts = new HashMap<>();
    /** Requests under way by kind (template, cfc, flash); "req" holds them all. */
    private final Map<String, Integer> active = new HashMap<>();
    private final Set<String> templates = new HashSet<>();
    private long endedRequests;
    private long totalResponseTime;
    /** Per datasource: connections in use, and connections the pool has made. */
    private final Map<String, int[]> pools = new HashMap<>();

    public synchronized boolean isMonitoringEnabled() {
        return monitoringEnabled;
    }

    public synchronized void startMonitoring() {
        monitoringEnabled = true;
    }

    /** A request has started; its hit is counted when monitoring is on. */
    public synchronized void requestStarted(String path) {
        String kind = kind(path);
        active.merge(kind, 1, Integer::sum);
        active.merge("req", 1, Integer::sum);
        if (isMonitoringEnabled()) {
            String hitCount = kind.equals("cfc") ? "RCFCHITCOUNT" : kind.toUpperCase() + "HITCOUNT";
            hitCounts.merge(hitCount, 1L, Long::sum);
            hitCounts.merge("TOTALHITCOUNT", 1L, Long::sum);
            if (kind.equals("template")) {
                templates.add(path);
            }
        }
    }

    public synchronized void requestEnded(String path, long durationMs) {
        active.merge(kind(path), -1, Integer::sum);
        active.merge("req", -1, Integer::sum);
        if (isMonitoringEnabled()) {
            endedRequests++;
            totalResponseTime += durationMs;
        }
    }

    public synchronized void connectionOpened(String dsn) {
        int[] pool = pools.computeIfAbsent(dsn, k -> new int[2]);
        pool[0]++;
        pool[1] = Math.max(pool[1], pool[0]);
    }

    public synchronized void connectionClosed(String dsn) {
        pools.get(dsn)[0]--;
    }

    static String kind(String path) {
        if (path.startsWith("/flex2gateway")) {
            return "flash";
        }
        return path.endsWith(".cfc") ? "cfc" : "template";
    }

    private int active(String kind) {
        return active.getOrDefault(kind, 0);
    }

    public synchronized List getDbPoolStats() {
        List<Map<String, Object>> stats = new ArrayList<>();
        for (Map.Entry<String, int[]> pool : pools.entrySet()) {
            Map<String, Object> stat = new HashMap<>();
            stat.put("dsn", pool.getKey());
            stat.put("open_connection_count", pool.getValue()[0]);
            stat.put("total_connection_count", pool.getValue()[1]);
            stats.add(stat);
        }
        return stats;
    }

    /** A copy: the figures as they are now. */
    public synchronized Map getHitCountStats() {
        return new HashMap<>(hitCounts);
    }

    /** The stand-in server times no request out. */
    public synchronized Map getHeartBeat() {
        return new HashMap<>();
    }

    /** The stand-in server runs no cfthread. */
    public synchronized Map getCFThreadQueueStats() {
        return new HashMap<>();
    }

    /** One thread per running request. */
    public synchronized int getActiveThreadCount() {
        return Math.min(active("req"), SIMULTANEOUS_REQUESTS);
    }

    /** The stand-in server throttles no request. */
    public synchronized Map getCurrentThrottleStats() {
        return new HashMap<>();
    }

    /** A template is compiled into the cache on its first request; later requests hit the cache. */
    public synchronized Map getTemplateCacheStats() {
        Map<String, Object> stats = new HashMap<>();
        long requests = hitCounts.getOrDefault("TEMPLATEHITCOUNT", 0L);
        stats.put("count", templates.size());
        stats.put("hit_ratio", requests == 0 ? 0.0 : (requests - templates.size()) / (double) requests);
        return stats;
    }

    /** The stand-in server tracks no scope sizes. */
    public synchronized Map getMemoryUtilizationSummary() {
        return new HashMap<>();
    }

    public synchronized Map getJVMMemoryStats() {
        Map<String, Object> stats = new HashMap<>();
        Runtime runtime = Runtime.getRuntime();
        stats.put("FREEMEMORY", runtime.freeMemory());
        stats.put("USEDMEMORY", runtime.totalMemory() - runtime.freeMemory());
        return stats;
    }

    /** The stand-in server offers no memory tracking. */
    public synchronized boolean isMemoryMonitoringEnabled() {
        return false;
    }

    /** The stand-in server offers no profiling. */
    public synchronized boolean isProfilingEnabled() {
        return false;
    }

    public synchronized Map getRequestQueueStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("req_running", getActiveThreadCount());
        stats.put("req_queued", Math.max(0, active("req") - SIMULTANEOUS_REQUESTS));
        stats.put("template_req_running", active("template"));
        stats.put("cfc_req_running", active("cfc"));
        return stats;
    }

    /** Running requests as a percentage of those that may run at once. */
    public synchronized double getRequestLoad() {
        return 100.0 * getActiveThreadCount() / SIMULTANEOUS_REQUESTS;
    }

    public synchronized double getAverageResponseTime() {
        return endedRequests == 0 ? 0 : totalResponseTime / (double) endedRequests;
    }

    /** The stand-in server has no logins. */
    public synchronized int getLoggedInUserCount() {
        return 0;
    }

    /** The stand-in server keeps no sessions. */
    public synchronized int getActiveSessionCount(String applicationName) {
        return 0;
    }
}
