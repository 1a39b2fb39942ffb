package com.valbevan.fusionreactor.agent;

import com.valbevan.apm.transit.Transit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.fusionreactor.agent.osgi.PluginHost;
import com.valbevan.fusionreactor.agent.services.AgentServices;
import com.valbevan.fusionreactor.agent.tracing.SpanHook;
import com.valbevan.fusionreactor.agent.tracing.TraceAPIWrapperImpl;
import com.valbevan.fusionreactor.agent.tracing.TraceInjectorImpl;
import com.valbevan.fusionreactor.agent.transformer.ITransformer;
import com.valbevan.fusionreactor.agent.transformer.PointCutTransformer;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinRegistry;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinTransformer;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.config.AgentConfiguration;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;
import com.valbevan.fusionreactor.plugin.coldfusion.monitor.ColdFusionServerMonitor;

import java.lang.instrument.Instrumentation;
import java.management.fusionreactor.Management;
import java.util.logging.Level;

/**
 * Joins the agent's parts, in order, once the boot jar is on the bootstrap search path.
 */
public class FusionReactorAgent {

    static void start(Instrumentation instrumentation) throws InterruptedException {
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
        // 2. the mixin weaver: before the pointcut transformer, as some pointcuts match methods that weaving adds
        if (MixinUtils.MIXIN_ENABLED) {
            instrumentation.addTransformer(new MixinTransformer(MixinRegistry.MIXINS, FusionReactorAgent.class.getResource("/" + Premain.BOOT_JAR)));
        }
        // 3. the pointcut transformer: every active pointcut of the registry
        instrumentation.addTransformer(new PointCutTransformer(agentHandler.getPointCuts()));
        // 4. each active ITransformer of the registry
        for (ITransformer transformer : AgentHandler.newInstances(PointCutRegistry.TRANSFORMERS, ITransformer.class)) {
            if (transformer.isActive()) {
                instrumentation.addTransformer(transformer);
            }
        }
        // ColdFusion: the server monitor probe, once the program loads ColdFusion's ServiceFactory
        ColdFusionServerMonitor.start(instrumentation);
        // last: the OSGi plugin host and the agent's services for the plugins, started on a daemon thread so that
        // the framework's threads (which inherit it) never keep the program alive
        Thread host = new Thread(FusionReactorAgent::startPlugins, "fusionreactor-plugin-host");
        host.setDaemon(true);
        host.start();
        host.join();
    }

    private static void startPlugins() {
        try {
            PluginHost.start();
        } catch (Throwable t) {
            FusionLoggerServiceHook.getLogger().log("reactor", Level.SEVERE, "The OSGi plugin host failed to start", t);
        }
        // the agent's services for the plugins (JSON, server lookup, log lookup, trace API) and the page endpoint
        try {
            if (PluginHost.getFramework() != null) {
                AgentServices.start(PluginHost.getFramework().getBundleContext());
            }
        } catch (Throwable t) {
            FusionLoggerServiceHook.getLogger().log("reactor", Level.SEVERE, "The plugin services or the page endpoint failed to start", t);
        }
    }
}
