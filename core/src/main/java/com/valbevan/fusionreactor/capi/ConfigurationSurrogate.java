package com.valbevan.fusionreactor.capi;

/**
 * The running configuration as {@code FRAPI.getRunningConfiguration()} hands it out. A present
 * configuration answers every key itself (the agent ships a default for each key the code reads).
 */
public interface ConfigurationSurrogate {
    /** True only when the value is "true", ignoring case. */
    boolean getBooleanValue(String key);

    /** The value as an int; the shipped default when it is missing or no number, else 0. */
    int getIntValue(String key);

    /** The value as an int; def when it is missing or no number. */
    int getIntValue(String key, int def);

    /** The value of the key, or null when it has none. */
    String getStringValue(String key);
}
