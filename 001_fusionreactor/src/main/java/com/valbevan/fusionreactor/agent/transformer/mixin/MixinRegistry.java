package com.valbevan.fusionreactor.agent.transformer.mixin;

import java.util.ArrayList;
import java.util.List;

/**
 * Every mixin class (the {@code @ClassMatcher} classes of the boot jar), by class name. Each part that
 * brings mixins lists them here.
 */
public class MixinRegistry {

    public static final List<String> MIXINS = new ArrayList<>();

    // MongoDB async driver 3.0-3.5: the transaction of a call travels with its callbacks.
    static {
        MIXINS.add("java.mixins.fusionreactor.api.mongo.SingleResultCallback");
        MIXINS.add("java.mixins.fusionreactor.api.mongo.AsyncOperationExecutor");
        MIXINS.add("java.mixins.fusionreactor.api.mongo.AsyncReadOperation");
        MIXINS.add("java.mixins.fusionreactor.api.mongo.AsyncWriteOperation");
        MIXINS.add("java.mixins.fusionreactor.api.mongo.MongoIterable");
        MIXINS.add("java.mixins.fusionreactor.api.mongo.MapReduceIterable");
    }

    // ColdFusion: its in-memory monitoring service, read by the server monitor probe
    static {
        MIXINS.add("java.mixins.fusionreactor.api.coldfusion.InMemoryMonitoringServiceImplMixin");
    }

    // Lucee 5.4: cfthread hands the page's transaction and trace context to its thread; cfhttp its own to HttpClient
    static {
        MIXINS.add("java.mixins.fusionreactor.api.lucee.LuceePageMixin");
        MIXINS.add("java.mixins.fusionreactor.api.lucee.LuceeChildThreadImplMixin");
        MIXINS.add("java.mixins.fusionreactor.api.lucee.LuceeThreadTagMixin");
        MIXINS.add("java.mixins.fusionreactor.api.lucee.LuceeHTTPMixin");
    }
}
