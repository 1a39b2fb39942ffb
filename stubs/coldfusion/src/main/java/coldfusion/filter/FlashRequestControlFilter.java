/*
 * Stand-in for Adobe ColdFusion's coldfusion.filter.FlashRequestControlFilter, which no package registry
 * serves: it counts the Flash Remoting requests it is told of; beyond the simultaneous limit they queue.
 */
package coldfusion.filter;

public class FlashRequestControlFilter {
    /** Flash Remoting requests that run at once. */
    static final int SIMULTANEOUS_REQUESTS = 10;

    private static final FlashRequestControlFilter FILTER = new FlashRequestControlFilter();

    private int active;

    public static FlashRequestControlFilter getFlashRequestControlFilter() {
        return FILTER;
    }

    public synchronized void requestStarted() {
        active++;
    }

    public synchronized void requestEnded() {
        active--;
    }

    public synchronized int getRequestsQueued() {
        return Math.max(0, active - SIMULTANEOUS_REQUESTS);
    }

    public synchronized int getRequestsRunning() {
        return Math.min(active, SIMULTANEOUS_REQUESTS);
    }

    /** The stand-in server times no request out. */
    public synchronized int getRequestsTimedout() {
        return 0;
    }
}
