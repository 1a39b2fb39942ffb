package com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock.config;

/**
 * The rules that join lines of a log file into one block, by index from 0.
 */
public interface IMultilineBlockConfig {
    int getRulesCount();

    /** The comma-separated glob patterns of the files rule {@code index} applies to. */
    String getLogFilenames(int index);

    /** The regular expression a whole line is matched against. */
    String getRegexPattern(int index);

    /**
     * True when lines that match continue a block; false when lines that do not match continue it.
     */
    boolean shouldPositivelyLookahead(int index);
}
