package com.valbevan.fusionreactor.plugin.observability.log.internal.config;

/**
 * The plugin's log settings.
 */
public interface ILogConfig {
    /**
     * The java.util.logging int value of the least severe level that is shipped, e.g. 800 for INFO.
     */
    int getMinimumLogSendLevel();

    void setMinimumLogSendLevel(Integer level);
}
