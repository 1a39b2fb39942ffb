/*
 * Maps a log filename, without its path, to a data type by looking it up in three fixed name
 * lists.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.model;

import java.util.Arrays;
import java.util.List;

public class LogFileUtil {
    private final static List<String> TRANSACTION_LOGS = Arrays.asList("request", "jdbc", "transaction");
    private final static List<String> METRIC_LOGS = Arrays.asList("classes", "fr_thread.*", "gc-.*", "memory-.*", "memorysummary", "thread-state", "heartbeat", "resource");
    private final static List<String> SUPPORT_LOGS = Arrays.asList("fr-probi", "identity", "osgi", "odl", "reactor", "HTTP", "cloud-state", "datapack-transport", "id-audit.*");

    /**
     * The lists are checked in order: transaction names must match exactly, while metric and
     * support entries are regexes that must match the whole name. For example, "jdbc" gives
     * TRANSACTION, "gc-young" gives METRIC through "gc-.*", "id-audit1" gives SUPPORT, and null or
     * an unlisted name gives UNDEFINED.
     */
    public static FrLogDataType determineDataType(String filename) {
        if (filename != null) {
            if (TRANSACTION_LOGS.contains(filename)) {
                return FrLogDataType.TRANSACTION;
            } else if (matchesAnyEntryInList(filename, METRIC_LOGS)) {
                return FrLogDataType.METRIC;
            } else if (matchesAnyEntryInList(filename, SUPPORT_LOGS)) {
                return FrLogDataType.SUPPORT;
            }
        }
        return FrLogDataType.UNDEFINED;
    }

    private static boolean matchesAnyEntryInList(String filename, List<String> targetLogs) {
        for (String log : targetLogs) {
            // String.matches compiles the pattern on each call and succeeds only when the whole
            // filename matches.
            if (filename.matches(log)) {
                return true;
            }
        }
        return false;
    }
}
