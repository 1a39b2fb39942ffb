package com.valbevan.fusionreactor.plugin.coldfusion.commons;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.mixins.fusionreactor.api.coldfusion.InMemoryMonitoringServiceImplMixin;
import java.mixins.fusionreactor.api.coldfusion.monitor.MonitoringStateHolder;
import java.util.logging.Level;

/**
 * What the ColdFusion server monitor probe asks of the agent: its settings and the state of ColdFusion's
 * monitoring.
 */
public class FusionReactorColdFusionPluginHelper {
    /** Version of the column layout of the realtimestats, dbpoolstats and hitcountstats log lines. */
    static final String LOG_FILE_VERSION = "1";

    /** The agent configuration's value of the key, or null when it has none. */
    public Object getPluginConfigurationValue(String key) {
        return FRAPI.getInstance().getRunningConfiguration().getStringValue(key);
    }

    public static String getLogFileVersion() {
        return LOG_FILE_VERSION;
    }

    /**
     * The agent switched the service's in-memory monitoring on: from now on ColdFusion's request starts run
     * with the agent's monitoring flag.
     */
    public void setCF2021MonitoringTriggered(InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin service) {
        MonitoringStateHolder.IN_MEMORY_MONITOR_ENABLED = true;
        FusionLoggerServiceHook.getLogger().log("reactor", Level.INFO, "ColdFusion in-memory monitoring switched on by the agent");
    }
}
