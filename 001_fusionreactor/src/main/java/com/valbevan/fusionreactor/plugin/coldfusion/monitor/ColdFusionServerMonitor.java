package com.valbevan.fusionreactor.plugin.coldfusion.monitor;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;
import com.valbevan.fusionreactor.plugin.coldfusion.monitor.probe.ColdFusion2018NewAPIProbe;
import com.valbevan.fusionreactor.toolkit.thread.FusionReactorScheduler;

import java.util.logging.Level;

/**
 * Runs the ColdFusion server monitor probe when the monitored program is a ColdFusion server.
 */
public class ColdFusionServerMonitor {
    /** How often the probe captures, in milliseconds. */
    static final long CAPTURE_INTERVAL_MS = 1000;
    /** Present on the class path of a ColdFusion server. */
    static final String SERVICE_FACTORY = "coldfusion/server/ServiceFactory.class";

    /**
     * When the system class loader sees ColdFusion's ServiceFactory (looked up as a resource, so no ColdFusion
     * class is loaded here), captures with the probe every {@link #CAPTURE_INTERVAL_MS}. True when it does.
     */
    public static boolean start() {
        final ClassLoader loader = ClassLoader.getSystemClassLoader();
        if (loader.getResource(SERVICE_FACTORY) == null) {
            return false;
        }
        final ColdFusion2018NewAPIProbe probe = new ColdFusion2018NewAPIProbe();
        final FusionReactorColdFusionPluginHelper helper = new FusionReactorColdFusionPluginHelper();
        FusionReactorScheduler.getScheduler().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                probe.capture(loader, helper);
            }
        }, CAPTURE_INTERVAL_MS, CAPTURE_INTERVAL_MS);
        FusionLoggerServiceHook.getLogger().log("agent", Level.INFO, "ColdFusion server seen: its monitor is captured every "
                + CAPTURE_INTERVAL_MS + " ms");
        return true;
    }
}
