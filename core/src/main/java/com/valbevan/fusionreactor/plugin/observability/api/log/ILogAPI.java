package com.valbevan.fusionreactor.plugin.observability.api.log;

import java.util.logging.Level;

/**
 * The log observability plugin's service: takes one log line (and its throwable) into the plugin's
 * log store. The plugin registers it as an OSGi service.
 */
public interface ILogAPI {
    /** The agent log that the plugin ships its entries to: its own lines are not submitted. */
    String SHIPPED_LOG = "shipped-logs";

    /**
     * @param filepath  the absolute path of the log file the line belongs to
     * @param filename  the log's name, which decides the entry's data type
     * @param text      the line
     * @param level     the line's level, or null
     * @param throwable a throwable to record as a second entry, or null
     * @param scraped   true for a line read from a file rather than logged by the program
     * @param appName   the application name, or null for the default one
     * @param timestamp the time of the line in epoch milliseconds, or null
     */
    void submitLog(String filepath, String filename, String text, Level level, Throwable throwable, boolean scraped, String appName, Long timestamp);
}
