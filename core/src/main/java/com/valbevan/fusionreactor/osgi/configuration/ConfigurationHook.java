package com.valbevan.fusionreactor.osgi.configuration;

import com.valbevan.fusionreactor.config.AgentConfiguration;

/**
 * Static access to the running configuration, which the premain registers. Never returns null:
 * before registration it answers with the agent's configuration loaded on first use.
 */
public class ConfigurationHook {
    private static volatile IConfiguration instance;

    public static IConfiguration getInstance() {
        IConfiguration current = instance;
        return current != null ? current : AgentConfiguration.getInstance();
    }

    public static void setInstance(IConfiguration configuration) {
        if (configuration != null) {
            instance = configuration;
        }
    }
}
