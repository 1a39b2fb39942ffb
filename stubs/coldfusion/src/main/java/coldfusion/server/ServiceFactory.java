/*
 * Stand-in for Adobe ColdFusion's coldfusion.server.ServiceFactory, which no package registry serves: only
 * the member the agent reaches.
 */
package coldfusion.server;

import coldfusion.monitor.InMemoryMonitoringServiceImpl;

public class ServiceFactory {
    private static final InMemoryMonitoringServiceImpl IN_MEMORY_MONITORING_SERVICE = new InMemoryMonitoringServiceImpl();

    private ServiceFactory() {
    }

    /** The server monitor's in-memory data: one for the server. */
    public static InMemoryMonitoringServiceImpl getInMemoryMonitoringService() {
        return IN_MEMORY_MONITORING_SERVICE;
    }
}
