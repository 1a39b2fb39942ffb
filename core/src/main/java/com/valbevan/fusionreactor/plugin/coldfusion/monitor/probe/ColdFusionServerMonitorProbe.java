package com.valbevan.fusionreactor.plugin.coldfusion.monitor.probe;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

import java.util.Map;
import java.util.logging.Level;

/**
 * Base of the probes that read a ColdFusion server's monitoring figures: each capture reads them and posts
 * them, one value to each series under {@link #SERIES}.
 */
public abstract class ColdFusionServerMonitorProbe {
    /** Path of the agent's series of ColdFusion figures; a figure's series is this path and its name. */
    static final String SERIES = "/com/valbevan/fusionreactor/frec/realtime/";

    /** Held through a capture, so captures run one at a time. */
    protected final Object probeSynchronizerObject = new Object();
    /** When the current (or last) capture started, in epoch milliseconds. */
    protected long captureTime;
    /** The hit counts of the last capture, against which the next one's deltas are taken. */
    protected Map previousHitCountStats;
    protected long previousCaptureTime;

    /** Reads the server's figures through the class loader that sees ColdFusion, and posts them. */
    public abstract ColdFusionServerMonitorProbe capture(ClassLoader classLoader, FusionReactorColdFusionPluginHelper helper);

    /** A figure that cannot be read: logged at debug level. */
    static void debug(Throwable t) {
        FusionLoggerServiceHook.getLogger().log("reactor", Level.FINE, "ColdFusion server monitor probe", t);
    }

    /** The value, or 0 for null. */
    Object zeroNullValue(Object value) {
        return value == null ? 0 : value;
    }

    /** current - previous, both numbers. */
    long delta(Object current, Object previous) {
        return ((Number) current).longValue() - ((Number) previous).longValue();
    }

    public long getCaptureTime() {
        return captureTime;
    }

    /**
     * Posts each numeric figure of the capture, less those {@link #removeUnwantedMetrics} takes out, to its
     * series (made on first use).
     */
    void postMetrics(Map<Object, Object> realtimeStats, FusionReactorColdFusionPluginHelper helper) {
        removeUnwantedMetrics(realtimeStats);
        FRAPI frapi = FRAPI.getInstance();
        for (Map.Entry<Object, Object> metric : realtimeStats.entrySet()) {
            if (metric.getValue() instanceof Number) {
                String name = String.valueOf(metric.getKey());
                frapi.createNumericAggregateGraphSeries(SERIES + name, name, name, name, "#")
                        .record(captureTime, (Number) metric.getValue());
            }
        }
    }

    /** Takes out the figures a probe does not post; none by default. */
    void removeUnwantedMetrics(Map<Object, Object> realtimeStats) {
    }
}
