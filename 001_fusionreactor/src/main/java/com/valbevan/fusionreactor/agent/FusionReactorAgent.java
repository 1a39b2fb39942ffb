package com.valbevan.fusionreactor.agent;

import com.valbevan.apm.transit.Transit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.fusionreactor.agent.osgi.PluginHost;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.lang.instrument.Instrumentation;
import java.management.fusionreactor.Management;
import java.util.logging.Level;

/**
 * Joins the agent's parts, in order, once the boot jar is on the bootstrap search path.
 */
public class FusionReactorAgent {

    static void start(Instrumentation instrumentation) {
        // 1. the transit and the bridges
        AgentImplementationHook.setTransit(Transit.getInstance());
        Management.register(new TransactionFactoryImpl(), null, null);
        // last: the OSGi plugin host
        try {
            PluginHost.start();
        } catch (Throwable t) {
            FusionLoggerServiceHook.getLogger().log("agent", Level.SEVERE, "The OSGi plugin host failed to start", t);
        }
    }
}
