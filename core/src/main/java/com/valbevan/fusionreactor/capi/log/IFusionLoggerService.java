package com.valbevan.fusionreactor.capi.log;

import java.util.logging.Level;

/**
 * The agent's logs: each log name is a file of its own in the agent's log folder.
 */
public interface IFusionLoggerService {
    void log(String logName, Level level, String message);

    void log(String logName, Level level, String message, Throwable throwable);
}
