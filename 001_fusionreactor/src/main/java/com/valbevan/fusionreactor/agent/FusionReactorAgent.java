package com.valbevan.fusionreactor.agent;

import com.valbevan.apm.transit.Transit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.fusionreactor.agent.transformer.ITransformer;
import com.valbevan.fusionreactor.agent.transformer.PointCutTransformer;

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
    }
}
