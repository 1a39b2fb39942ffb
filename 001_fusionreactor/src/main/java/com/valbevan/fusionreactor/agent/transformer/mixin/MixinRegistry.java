package com.valbevan.fusionreactor.agent.transformer.mixin;

import java.util.ArrayList;
import java.util.List;

/**
 * Every mixin class (the {@code @ClassMatcher} classes of the boot jar), by class name. Each part that
 * brings mixins lists them here.
 */
public class MixinRegistry {

    public static final List<String> MIXINS = new ArrayList<>();

    // ColdFusion: its in-memory monitoring service, read by the server monitor probe
    static {
        MIXINS.add("java.mixins.fusionreactor.api.coldfusion.InMemoryMonitoringServiceImplMixin");
    }
}
