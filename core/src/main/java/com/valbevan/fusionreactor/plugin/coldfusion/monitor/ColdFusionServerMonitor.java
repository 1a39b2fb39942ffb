package com.valbevan.fusionreactor.plugin.coldfusion.monitor;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;
import com.valbevan.fusionreactor.plugin.coldfusion.monitor.probe.ColdFusion2018NewAPIProbe;
import com.valbevan.fusionreactor.toolkit.thread.FusionReactorScheduler;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.logging.Level;

/**
 * Runs the ColdFusion server monitor probe when the monitored program is a ColdFusion server.
 */
public class ColdFusionServerMonitor {
    /** How often the probe captures, in milliseconds. */
    static final long CAPTURE_INTERVAL_MS = 1000;
    /** Loaded by a ColdFusion server, through the class loader of its own that loads its classes. */
    static final String SERVICE_FACTORY = "coldfusion/server/ServiceFactory";

    /**
     * Once ColdFusion's ServiceFactory loads, captures with the probe every {@link #CAPTURE_INTERVAL_MS}, through
     * the class loader that defines it.
     */
    public static void start(final Instrumentation instrumentation) {
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                    ProtectionDomain protectionDomain, byte[] classfileBuffer) {
                if (SERVICE_FACTORY.equals(className) && instrumentation.removeTransformer(this)) {
                    start(loader);
                }
                return null;
            }
        });
    }

    static void start(final ClassLoader loader) {
        final ColdFusion2018NewAPIProbe probe = new ColdFusion2018NewAPIProbe();
        final FusionReactorColdFusionPluginHelper helper = new FusionReactorColdFusionPluginHelper();
        FusionReactorScheduler.getScheduler().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                probe.capture(loader, helper);
            }
        }, CAPTURE_INTERVAL_MS, CAPTURE_INTERVAL_MS);
        FusionLoggerServiceHook.getLogger().log("reactor", Level.INFO, "ColdFusion server seen: its monitor is captured every "
                + CAPTURE_INTERVAL_MS + " ms");
    }
}
