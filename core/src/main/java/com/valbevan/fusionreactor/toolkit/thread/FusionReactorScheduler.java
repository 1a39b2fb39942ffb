package com.valbevan.fusionreactor.toolkit.thread;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * The agent's scheduler: periodic work on daemon threads, so it never keeps the application alive.
 * Usable from static initialisers, before and without the plugin host.
 */
public class FusionReactorScheduler implements IScheduler {
    private static final FusionReactorScheduler INSTANCE = new FusionReactorScheduler();

    private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "FusionReactor Scheduler " + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private FusionReactorScheduler() {
    }

    public static FusionReactorScheduler getScheduler() {
        return INSTANCE;
    }

    /** A run that throws is logged, and the task keeps its schedule. */
    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(final Runnable task, long initialDelayMs, long delayMs) {
        return executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    FusionLoggerServiceHook.getLogger().log("reactor", Level.WARNING, "A scheduled task failed", t);
                }
            }
        }, initialDelayMs, delayMs, TimeUnit.MILLISECONDS);
    }
}
