package java.mixins.fusionreactor.api.coldfusion;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.api.coldfusion.monitor.MonitoringStateHolder;
import java.util.List;
import java.util.Map;

/**
 * Woven into ColdFusion's in-memory monitoring service, which then implements
 * {@link $fr$IInMemoryMonitoringServiceImplMixin} with its own methods, so the agent's server monitor probe
 * calls them without reflection.
 */
@ClassMatcher(value = {"coldfusion/monitor/InMemoryMonitoringServiceImpl"},
        interfaceType = InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin.class)
public abstract class InMemoryMonitoringServiceImplMixin {

    /** The service's own methods, as the probe reads them. */
    public interface $fr$IInMemoryMonitoringServiceImplMixin {
        boolean isMonitoringEnabled();

        void startMonitoring();

        List getDbPoolStats();

        Map getHitCountStats();

        Map getHeartBeat();

        Map getCFThreadQueueStats();

        int getActiveThreadCount();

        Map getCurrentThrottleStats();

        Map getTemplateCacheStats();

        Map getMemoryUtilizationSummary();

        Map getJVMMemoryStats();

        boolean isMemoryMonitoringEnabled();

        boolean isProfilingEnabled();

        Map getRequestQueueStats();

        double getRequestLoad();

        double getAverageResponseTime();

        int getLoggedInUserCount();

        int getActiveSessionCount(String applicationName);
    }

    /**
     * On a thread where the agent's request monitor pointcut marked a request start as monitored, monitoring
     * counts as enabled; elsewhere the service answers for itself.
     */
    @MethodReplacer
    public boolean isMonitoringEnabled() {
        try {
            if (Boolean.TRUE.equals(MonitoringStateHolder.MONITORING_ENABLED.get())) {
                return true;
            }
        } catch (Throwable t) {
            // the service's own answer stands
        }
        return $fr$isMonitoringEnabled();
    }

    public boolean $fr$isMonitoringEnabled() {
        return false;
    }
}
