package com.valbevan.fusionreactor.api;

import com.valbevan.fusionreactor.capi.ConfigurationSurrogate;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.util.logging.Level;

/**
 * The agent's public API. {@link #getInstance()} is null until the premain registers it.
 */
public class FRAPI {
    private static volatile FRAPI instance;

    private final ConfigurationSurrogate runningConfiguration;
    private final long startedAt = System.currentTimeMillis();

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
}
