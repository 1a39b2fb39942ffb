package com.valbevan.fusionreactor.agent;

import com.valbevan.apm.transit.Transit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.config.AgentConfiguration;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;

import java.lang.instrument.Instrumentation;
import java.management.fusionreactor.Management;

/**
 * Joins the agent's parts, in order, once the boot jar is on the bootstrap search path.
 */
public class FusionReactorAgent {

    static void start(Instrumentation instrumentation) {
        // 1. the transit and the bridges
        AgentImplementationHook.setTransit(Transit.getInstance());
        Management.register(new TransactionFactoryImpl(), null, null);
        // the running configuration (reactor.conf beside the agent jar) and the public API
        AgentConfiguration configuration = AgentConfiguration.getInstance();
        ConfigurationHook.setInstance(configuration);
        FRAPI.setInstance(new FRAPI(configuration));
    }
}
