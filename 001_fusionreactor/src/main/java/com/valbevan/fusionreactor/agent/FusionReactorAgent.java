package com.valbevan.fusionreactor.agent;

import com.valbevan.apm.transit.Transit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.fusionreactor.agent.osgi.PluginHost;
import com.valbevan.fusionreactor.agent.tracing.SpanHook;
import com.valbevan.fusionreactor.agent.tracing.TraceAPIWrapperImpl;
import com.valbevan.fusionreactor.agent.tracing.TraceInjectorImpl;
import com.valbevan.fusionreactor.agent.transformer.ITransformer;
import com.valbevan.fusionreactor.agent.transformer.PointCutTransformer;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.config.AgentConfiguration;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;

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
        boolean tracing = PointCutUtil.TRACE_ENABLED;
        Management.register(new TransactionFactoryImpl(), tracing ? new TraceAPIWrapperImpl() : null, tracing ? new TraceInjectorImpl() : null);
        if (tracing) {
            AgentHandler.spans = new SpanHook();
        }
        // the running configuration (reactor.conf beside the agent jar) and the public API
        AgentConfiguration configuration = AgentConfiguration.getInstance();
        ConfigurationHook.setInstance(configuration);
        FRAPI.setInstance(new FRAPI(configuration));
        AgentHandler agentHandler = new AgentHandler(PointCutRegistry.POINTCUTS);
        Management.setFusionReactorAgent(agentHandler);
        // 2. the mixin weaver: registered here, before the pointcut transformer
        // 3. the pointcut transformer: every active pointcut of the registry
        instrumentation.addTransformer(new PointCutTransformer(agentHandler.getPointCuts()));
        // 4. each active ITransformer of the registry
        for (ITransformer transformer : AgentHandler.newInstances(PointCutRegistry.TRANSFORMERS, ITransformer.class)) {
            if (transformer.isActive()) {
                instrumentation.addTransformer(transformer);
            }
        }
        // last: the OSGi plugin host
        try {
            PluginHost.start();
        } catch (Throwable t) {
            FusionLoggerServiceHook.getLogger().log("agent", Level.SEVERE, "The OSGi plugin host failed to start", t);
        }
    }
}
