package com.valbevan.fusionreactor.plugin.toolkit.thread;

import java.util.concurrent.ScheduledFuture;

/**
 * The agent's scheduler as the plugins' OSGi service.
 */
public interface IScheduler {
    /** Runs the task first after initialDelayMs, then delayMs after each run ends. */
    ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long initialDelayMs, long delayMs);
}
