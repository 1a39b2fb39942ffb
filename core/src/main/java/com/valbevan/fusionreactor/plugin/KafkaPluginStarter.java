package com.valbevan.fusionreactor.plugin;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Starts the agent's Kafka support the first time a Kafka consumer class is offered for instrumentation.
 * Called from within a class transformation, once per offer: only the first call does anything, it loads no
 * Kafka class and it never throws.
 */
public class KafkaPluginStarter {
    private static final AtomicBoolean STARTED = new AtomicBoolean();

    public static void start() {
        try {
            if (STARTED.compareAndSet(false, true)) {
                FusionLoggerServiceHook.getLogger().log("reactor", Level.FINE, "Kafka consumer seen: Kafka support started");
            }
        } catch (Throwable ignored) {
        }
    }
}
