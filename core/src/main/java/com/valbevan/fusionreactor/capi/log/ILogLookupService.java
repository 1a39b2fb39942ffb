package com.valbevan.fusionreactor.capi.log;

import java.io.IOException;
import java.util.List;

/**
 * Finds the agent's own log files. The agent registers it as an OSGi service.
 */
public interface ILogLookupService {
    /** The absolute path of the agent's log folder. */
    String getDefaultFrLogsFolder();

    /** The absolute path of every log file in the agent's log folder. */
    List<String> listFullFilepathNames() throws IOException;
}
