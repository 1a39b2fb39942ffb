package com.valbevan.fusionreactor.config.osgi;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;

/**
 * The running configuration as the plugins' OSGi service.
 */
public interface IConfiguration {
    /** The value of the key, or null when it has none. */
    String getStringValue(String key);

    String getStringValue(String key, String def);

    /** True only when the value is "true", ignoring case. */
    boolean getBooleanValue(String key);

    /** Sets the value and writes it to the configuration file. */
    void setValue(String key, String value) throws ConfigurationInvalidException;
}
