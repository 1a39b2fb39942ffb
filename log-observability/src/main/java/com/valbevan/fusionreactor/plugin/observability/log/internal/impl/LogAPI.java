/*
 * Turns submitted log lines into FusionReactorLogEntry records and passes them to the log store,
 * sending each one through the multiline block service first so that multiline output such as
 * stack traces can be joined into one entry. submitLog copies every bound reference into a local
 * once, stamps the entry with application name, trace id, thread, timestamp and data type, and
 * then storeLog decides whether the line extends a pending block or flushes it. A task started in
 * activate flushes blocks that have gone idle, running once a second until deactivate cancels it.
 * Dependencies arrive through bind and unbind methods, and an unbind clears a field only when the
 * same instance is unbound.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.impl;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.plugin.observability.api.log.ILogAPI;
import com.valbevan.fusionreactor.plugin.observability.api.trace.ITraceAPI;
import com.valbevan.fusionreactor.plugin.observability.log.internal.model.FrLogDataType;
import com.valbevan.fusionreactor.plugin.observability.log.internal.model.FusionReactorLogEntry;
import com.valbevan.fusionreactor.plugin.observability.log.internal.model.LogFileUtil;
import com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock.IMultilineBlockService;
import com.valbevan.fusionreactor.plugin.observability.log.internal.store.ILogStore;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Starts as soon as its mandatory references are bound and ignores any configuration, so activate
 * needs no properties.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ILogAPI.class)
public class LogAPI implements ILogAPI {
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile EventAdmin eventAdmin;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ITransit transit;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ILogStore logStore;

    /**
     * The trace service is optional and dynamic, so it can be null or replaced at any time; when
     * it is missing, logs are stored without a trace id.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile ITraceAPI tracesAPI;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IMultilineBlockService multilineBlockService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile IScheduler scheduler;

    // the stale block task of this activation, cancelled at deactivate
    private ScheduledFuture<?> staleLogsTask;

    /**
     * Announces this instance on the ILogAPI event topic, then starts the periodic flush of idle
     * multiline blocks.
     */
    protected void activate(ComponentContext context) {
        Map<String, LogAPI> payload = new HashMap<>();
        payload.put("observability.api.log.activation", this);

        EventAdmin eventAdmin = this.eventAdmin;
        if (eventAdmin != null) {
            eventAdmin.postEvent(new Event("com/valbevan/fusionreactor/plugin/observability/api/log/ILogAPI", payload));
        }

        // The first run has no delay, and each later run starts 1000 ms after the previous one
        // ends, so a slow store never leads to overlapping runs.
        staleLogsTask = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // The references can be unbound while the scheduled task keeps running, so each is
                // read once.
                IMultilineBlockService multilineBlockService = LogAPI.this.multilineBlockService;
                ILogStore logStore = LogAPI.this.logStore;
                if (multilineBlockService != null && logStore != null) {
                    // cleanStaleLogs removes the blocks it returns from the service's map, so each
                    // block reaches the store once.
                    List<FusionReactorLogEntry> staleLogs = multilineBlockService.cleanStaleLogs();
                    for (FusionReactorLogEntry log : staleLogs) {
                        logStore.store(log);
                    }
                }
            }
        }, 0L, 1000L);
    }

    protected void deactivate(ComponentContext context) {
        if (staleLogsTask != null) {
            // Passing false lets a run already in progress finish its stores instead of being
            // interrupted.
            staleLogsTask.cancel(false);
        }
    }

    @Override
    public void submitLog(String filepath, String filename, String text, Level level, Throwable throwable, boolean scraped, String appName, Long timestamp) {
        final ITransit transit = this.transit;
        if (transit == null) {
            return;
        }

        final ILogStore logStore = this.logStore;
        if (logStore == null) {
            return;
        }

        final IMultilineBlockService multilineBlockService = this.multilineBlockService;
        if (multilineBlockService == null) {
            return;
        }

        // With no application name given, the name comes from transit's default application.
        String applicationName = (appName != null) ? appName : transit.getApplicationNamingService()
                .getDefaultApplicationName()
                .getName();

        // try to get the trace id from the `TracesAPI`
        String traceID = null;
        ITraceAPI tracesAPI = this.tracesAPI;
        if (tracesAPI != null) {
            // Only a sampled trace supplies its id, so lines logged under an unsampled trace get a
            // null trace id.
            boolean sampled = tracesAPI.isSampled();
            if (sampled) {
                traceID = tracesAPI.getTraceID();
            }
        }

        // Scraped lines are read from files, so the calling thread is not their source, and they
        // get no fallback time. For example, a timestamp of 0 or null becomes the current time for
        // a direct call but stays null for a scraped line.
        Thread sourceThread = (scraped) ? null : Thread.currentThread();
        Long logTimestamp = (timestamp != null && timestamp > 0L) ? timestamp : ((scraped) ? null : System.currentTimeMillis());
        // Scraped lines and "fr-exception" entries are typed DEFAULT; all other lines are typed
        // from their filename. Because the check short-circuits, filename is not read when scraped
        // is true.
        FrLogDataType frDataType = scraped || filename.equals("fr-exception") ? FrLogDataType.DEFAULT : LogFileUtil.determineDataType(filename);

        FusionReactorLogEntry log = new FusionReactorLogEntry(
                filepath,
                filename,
                text,
                level,
                applicationName,
                traceID,
                sourceThread,
                logTimestamp,
                scraped,
                frDataType);
        storeLog(logStore, multilineBlockService, log);

        // The stack trace becomes a separate entry with the same metadata and goes straight to the
        // store, so it is never merged into a block. If the line itself was rolled up, this entry
        // reaches the store before that block.
        if (throwable != null) {
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            log = new FusionReactorLogEntry(
                    filepath,
                    filename,
                    sw.toString(),
                    level,
                    applicationName,
                    traceID,
                    sourceThread,
                    logTimestamp,
                    scraped,
                    frDataType);
            logStore.store(log);
        }
    }

    /**
     * Relies on shouldRollup depending on whether a block is pending for the file path. For
     * example, with a rule whose lookahead flag is false, non-matching lines extend the block,
     * while a matching line fails the first check, flushes the old block and then passes the
     * second check as the start of a new block.
     */
    private void storeLog(ILogStore logStore, IMultilineBlockService multilineBlockService, FusionReactorLogEntry log) {
        if (multilineBlockService.shouldRollup(log)) {
            multilineBlockService.rollupLog(log);
        } else {
            // `shouldRollup()` was false so any pending rolled up log is sent
            FusionReactorLogEntry rolledUpLog = multilineBlockService.getRolledUpLog(log);
            if (rolledUpLog != null) {
                logStore.store(rolledUpLog);
            }

            // Check if the current log should be rolled up
            if (multilineBlockService.shouldRollup(log)) {
                multilineBlockService.rollupLog(log);
            } else {
                logStore.store(log);
            }
        }
    }

    @SuppressWarnings("ACHECKSTYLE")
    protected void bindEventAdmin(final EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    @SuppressWarnings("ACHECKSTYLE")
    protected void unbindEventAdmin(final EventAdmin eventAdmin) {
        // The field is cleared only if it still holds the unbound instance, so a late unbind does
        // not wipe a replacement that was already bound.
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }

    @SuppressWarnings("ACHECKSTYLE")
    protected void bindTransit(final ITransit transit) {
        this.transit = transit;
    }

    @SuppressWarnings("ACHECKSTYLE")
    protected void unbindTransit(final ITransit transit) {
        if (this.transit == transit) {
            this.transit = null;
        }
    }

    @SuppressWarnings("ACHECKSTYLE")
    protected void bindLogStore(final ILogStore logStore) {
        this.logStore = logStore;
    }

    @SuppressWarnings("ACHECKSTYLE")
    protected void unbindLogStore(final ILogStore logStore) {
        if (this.logStore == logStore) {
            this.logStore = null;
        }
    }

    @SuppressWarnings("ACHECKSTYLE")
    protected void bindTracesAPI(final ITraceAPI tracesAPI) {
        this.tracesAPI = tracesAPI;
    }

    @SuppressWarnings("ACHECKSTYLE")
    protected void unbindTracesAPI(final ITraceAPI tracesAPI) {
        if (this.tracesAPI == tracesAPI) {
            this.tracesAPI = null;
        }
    }

    @SuppressWarnings("ACHECKSTYLE")
    protected void bindMultilineBlockService(final IMultilineBlockService multilineBlockService) {
        this.multilineBlockService = multilineBlockService;
    }

    @SuppressWarnings("ACHECKSTYLE")
    protected void unbindMultilineBlockService(final IMultilineBlockService multilineBlockService) {
        if (this.multilineBlockService == multilineBlockService) {
            this.multilineBlockService = null;
        }
    }

    @SuppressWarnings("ACHECKSTYLE")
    protected void bindScheduler(IScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @SuppressWarnings("ACHECKSTYLE")
    protected void unbindScheduler(IScheduler scheduler) {
        if (this.scheduler == scheduler) {
            this.scheduler = null;
        }
    }
}
