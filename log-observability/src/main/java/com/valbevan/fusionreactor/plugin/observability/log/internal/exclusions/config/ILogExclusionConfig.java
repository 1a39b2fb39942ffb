package com.valbevan.fusionreactor.plugin.observability.log.internal.exclusions.config;

/**
 * The log files that are not shipped: a comma-separated list of glob patterns.
 */
public interface ILogExclusionConfig {
    String getJoinedTargets();

    void setTargets(String targets);
}
