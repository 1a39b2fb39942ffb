package com.valbevan.fusionreactor.osgi.configuration;

/**
 * The running configuration as the pointcuts read it through {@link ConfigurationHook}.
 */
public interface IConfiguration {
    String getStringValueOrDefault(String key, String def);
}
