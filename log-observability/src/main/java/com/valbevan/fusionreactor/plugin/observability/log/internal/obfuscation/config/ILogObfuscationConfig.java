package com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation.config;

/**
 * The rules that mask text in log lines, by index from 0.
 */
public interface ILogObfuscationConfig {
    int getRulesCount();

    /** The comma-separated glob patterns of the files rule {@code index} applies to. */
    String getLogFilenames(int index);

    /** The regular expression of the text to mask. */
    String getPatternsToObfuscate(int index);

    /** What replaces each match (a {@code String.replaceAll} replacement). */
    String getReplacementText(int index);
}
