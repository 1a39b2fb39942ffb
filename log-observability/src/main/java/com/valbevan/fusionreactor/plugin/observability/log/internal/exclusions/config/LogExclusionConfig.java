/*
 * Keeps the comma-separated exclusion globs as one raw string under a single configuration key.
 * Nothing here splits, trims or checks the patterns; a caller such as the shipper splits them
 * itself. A failed save is logged as a warning and not thrown, so a caller of setTargets never
 * sees an exception.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.exclusions.config;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.log.LogService;

/**
 * An implementation of {@link ILogExclusionConfig} over the agent configuration
 * ({@value #EXCLUSION_TARGETS_PROPERTY}, empty when unset).
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ILogExclusionConfig.class)
public class LogExclusionConfig implements ILogExclusionConfig {
    static final String EXCLUSION_TARGETS_PROPERTY = "log.exclusion.targets";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IConfiguration configuration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LogService logService;

    @Override
    public String getJoinedTargets() {
        // With the empty default, a caller that splits on "," gets one empty pattern, not none,
        // because "".split(",") returns [""].
        return configuration.getStringValue(EXCLUSION_TARGETS_PROPERTY, "");
    }

    @Override
    public void setTargets(String targets) {
        try {
            // The string is stored exactly as given, spaces and empty items included, with no
            // checking at this layer.
            configuration.setValue(EXCLUSION_TARGETS_PROPERTY, targets);
        } catch (ConfigurationInvalidException e) {
            // The exception stops here, so the stored value simply stays whatever it was before
            // the call.
            logService.log(LogService.LOG_WARNING, "Could not save " + EXCLUSION_TARGETS_PROPERTY + " to reactor.conf");
        }
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // This clears the field only when the service being removed is the one held, so an unbind
        // that follows a rebind keeps the newer service.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(LogService logService) {
        if (this.logService == logService) {
            this.logService = null;
        }
    }
}
