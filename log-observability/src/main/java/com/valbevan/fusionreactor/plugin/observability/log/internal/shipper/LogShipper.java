package com.valbevan.fusionreactor.plugin.observability.log.internal.shipper;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.plugin.observability.api.log.ILogAPI;
import com.valbevan.fusionreactor.plugin.observability.log.internal.config.ILogConfig;
import com.valbevan.fusionreactor.plugin.observability.log.internal.exclusions.config.ILogExclusionConfig;
import com.valbevan.fusionreactor.plugin.observability.log.internal.model.FusionReactorLogEntry;
import com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation.ILogObfuscator;
import com.valbevan.fusionreactor.plugin.observability.log.internal.store.ILogStore;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * Ships the log store's entries: every second it drains the store and, for each entry whose file is not excluded,
 * whose data type's group is shipped and whose level (if it has one) reaches the minimum send level, ships the entry
 * masked by the obfuscation rules. The remote log service is not reached from here: each shipped entry is one line of
 * the agent log {@value ILogAPI#SHIPPED_LOG} (file path, data type, level, trace id and text, tab separated, the
 * text's line breaks written as \n).
 * <p>
 * Logs are collected (and log files scraped) only when the system property {@code fr.observability.log.enabled} is
 * not "false".
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class LogShipper {
    public static final boolean LOG_ENABLED = Boolean.parseBoolean(System.getProperty("fr.observability.log.enabled", "true"));

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ILogStore logStore;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ILogObfuscator logObfuscator;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ILogGroupConfig logGroupConfig;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ILogConfig logConfig;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ILogExclusionConfig logExclusionConfig;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IScheduler scheduler;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IFusionLoggerService logger;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LogService logService;

    protected void activate(ComponentContext context) {
        if (!LOG_ENABLED) {
            return;
        }
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    // read once a run, not once an entry
                    String[] excluded = logExclusionConfig.getJoinedTargets().split(",");
                    int minimumLevel = logConfig.getMinimumLogSendLevel();
                    for (FusionReactorLogEntry entry : logStore.collect()) {
                        if (shouldShip(entry, excluded, minimumLevel)) {
                            ship(logObfuscator.obfuscate(entry));
                        }
                    }
                } catch (Throwable t) {
                    // logged only, so that the next run ships again
                    logService.log(LogService.LOG_ERROR, "error shipping logs", t);
                }
            }
        }, 0L, 1000L);
    }

    private boolean shouldShip(FusionReactorLogEntry entry, String[] excluded, int minimumLevel) {
        Level level = entry.getLevel();
        return !FileUtils.isFileInTargetPaths(entry.getFilepath(), excluded)
                && logGroupConfig.shouldShipLog(entry.getFrDataType())
                && (level == null || level.intValue() >= minimumLevel);
    }

    private void ship(FusionReactorLogEntry entry) {
        logger.log(ILogAPI.SHIPPED_LOG, Level.INFO, entry.getFilepath() + "\t" + entry.getFrDataType() + "\t" + entry.getLevel()
                + "\t" + entry.getTraceID() + "\t" + entry.getText().replace("\r", "\\r").replace("\n", "\\n"));
    }
}
