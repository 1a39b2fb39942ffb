package com.valbevan.fusionreactor.plugin.observability.log.internal.shipper;

/**
 * Log shipping switch: logs are collected (and log files scraped) only when the system property
 * {@code fr.observability.log.enabled} is not "false".
 */
public class LogShipper {
    public static final boolean LOG_ENABLED = Boolean.parseBoolean(System.getProperty("fr.observability.log.enabled", "true"));

    private LogShipper() {
    }
}
