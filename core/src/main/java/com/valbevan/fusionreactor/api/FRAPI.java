package com.valbevan.fusionreactor.api;

import com.valbevan.fusionreactor.capi.ConfigurationSurrogate;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

/**
 * The agent's public API. {@link #getInstance()} is null until the premain registers it.
 */
public class FRAPI {
    private static volatile FRAPI instance;

    private final ConfigurationSurrogate runningConfiguration;
    private final long startedAt = System.currentTimeMillis();
    private final ConcurrentMap<String, NumericAggregateGraphSeries> series = new ConcurrentHashMap<>();

    public FRAPI(ConfigurationSurrogate runningConfiguration) {
        this.runningConfiguration = runningConfiguration;
    }

    public static FRAPI getInstance() {
        return instance;
    }

    public static void setInstance(FRAPI frapi) {
        instance = frapi;
    }

    public ConfigurationSurrogate getRunningConfiguration() {
        return runningConfiguration;
    }

    /** When the agent started, in epoch milliseconds. */
    public long getStartedAt() {
        return startedAt;
    }

    /** Writes the text as a line of the named agent log; a null level logs at INFO. */
    public void log(String logName, Level level, String text) {
        FusionLoggerServiceHook.getLogger().log(logName, level == null ? Level.INFO : level, text);
    }

    /**
     * The agent's numeric series at that path, made on the first call; later calls return it as it was
     * made. The label and description are for a display; the agent's log shows the name and unit.
     */
    public NumericAggregateGraphSeries createNumericAggregateGraphSeries(String path, String name, String label,
                                                                         String description, String unit) {
        return series.computeIfAbsent(path, p -> new NumericAggregateGraphSeries(p, name, unit));
    }

    /** A series of numbers over time; each value recorded is a line of the "metrics" log. */
    public class NumericAggregateGraphSeries {
        private final String path;
        private final String name;
        private final String unit;

        NumericAggregateGraphSeries(String path, String name, String unit) {
            this.path = path;
            this.name = name;
            this.unit = unit;
        }

        public void record(long timeMillis, Number value) {
            log("metrics", null, "series=" + path + "\tname=" + name + "\ttime=" + timeMillis + "\tvalue=" + value + "\tunit=" + unit);
        }
    }
}
