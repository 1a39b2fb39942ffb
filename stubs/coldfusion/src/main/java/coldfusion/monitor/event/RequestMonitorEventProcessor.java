/*
 * Stand-in for Adobe ColdFusion's coldfusion.monitor.event.RequestMonitorEventProcessor, which no package
 * registry serves: the server tells it of each request's start and end, and it passes them on to the
 * in-memory monitoring service (and Flash Remoting requests to their filter).
 */
package coldfusion.monitor.event;

import coldfusion.filter.FlashRequestControlFilter;
import coldfusion.server.ServiceFactory;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class RequestMonitorEventProcessor {
    /** Start times of the requests under way, by path. */
    private final Map<String, Deque<Long>> started = new HashMap<>();

    public void onRequestStart(String path) {
        synchronized (started) {
            started.computeIfAbsent(path, k -> new ArrayDeque<>()).push(System.currentTimeMillis());
        }
        ServiceFactory.getInMemoryMonitoringService().requestStarted(path);
        if (path.startsWith("/flex2gateway")) {
            FlashRequestControlFilter.getFlashRequestControlFilter().requestStarted();
        }
    }

    public void onRequestEnd(String path) {
        long startedAt;
        synchronized (started) {
            startedAt = started.get(path).pop();
        }
        ServiceFactory.getInMemoryMonitoringService().requestEnded(path, System.currentTimeMillis() - startedAt);
        if (path.startsWith("/flex2gateway")) {
            FlashRequestControlFilter.getFlashRequestControlFilter().requestEnded();
        }
    }
}
