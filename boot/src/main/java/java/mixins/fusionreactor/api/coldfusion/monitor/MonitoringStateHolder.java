package java.mixins.fusionreactor.api.coldfusion.monitor;

/**
 * The agent's ColdFusion monitoring state, shared by the agent's classes and the mixin woven into
 * ColdFusion's in-memory monitoring service (both see it through the bootstrap loader).
 */
public class MonitoringStateHolder {
    /** Set once the agent has switched ColdFusion's in-memory monitoring on. */
    public static volatile boolean IN_MEMORY_MONITOR_ENABLED = false;

    /**
     * TRUE on a thread while ColdFusion's request monitor handles a request start and the agent's in-memory
     * monitoring is on: the woven monitoring service then counts the request as monitored.
     */
    public static final ThreadLocal<Boolean> MONITORING_ENABLED = new ThreadLocal<Boolean>();

    /** Set while ColdFusion's own Performance Monitoring Toolset (its search client) is seen initialised. */
    public static volatile boolean CF_ELASTICSEARCH_ENABLED = false;

    public static void setCfElasticsearchEnabled(boolean enabled) {
        CF_ELASTICSEARCH_ENABLED = enabled;
    }
}
