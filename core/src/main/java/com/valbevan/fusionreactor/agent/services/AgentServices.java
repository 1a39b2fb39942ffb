package com.valbevan.fusionreactor.agent.services;

import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.capi.log.ILogLookupService;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.plugin.observability.api.trace.ITraceAPI;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageEndpoint;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;

import org.osgi.framework.BundleContext;

/**
 * The agent's services for plugins (JSON serializer, server lookup, log lookup, and the trace API when
 * tracing is on) and the page endpoint, joined once the plugin host's framework has started.
 */
public class AgentServices {

    private AgentServices() {
    }

    /** Registers the services in the framework of {@code context} and starts the page endpoint over it. */
    public static void start(BundleContext context) throws Exception {
        context.registerService(IJsonSerializer.class, new JacksonJsonSerializer(), null);
        context.registerService(IServerLookup.class, new ServerLookup(), null);
        context.registerService(ILogLookupService.class, new LogLookupService(), null);
        if (PointCutUtil.TRACE_ENABLED) {
            context.registerService(ITraceAPI.class, new TraceAPI(), null);
        }
        PageEndpoint.start(context);
    }
}
