package com.valbevan.fusionreactor.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * Every pointcut class of the agent, and every {@code ITransformer}, by class name. Each part that
 * brings a pointcut into the build lists it here.
 */
public class PointCutRegistry {

    public static final List<String> POINTCUTS = new ArrayList<>();

    public static final List<String> TRANSFORMERS = new ArrayList<>();

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.jetty.JettyHandlerPointCut"); }

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.jms.JmsMessageProducerPointCut"); }

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.jms.JmsMessageConsumerPointCut"); }

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.jms.JmsMessageListenerPointCut"); }

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey.GrizzlyRequestDispatcherDispatchMethodPointcut"); }

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring.RequestMappingHandlerAdapter"); }

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring.DispatcherServletRender"); }

    static { TRANSFORMERS.add("com.valbevan.fusionreactor.agent.transformer.otel.OtelAnnotationTransformer"); }

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.coldfusion.monitor.RequestMonitorEventProcessorPointCut"); }

    static {
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeThreadTagPointCut");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeChildThreadImplConstructorPointCut");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeChildThreadImplPointCut");
    }
}
