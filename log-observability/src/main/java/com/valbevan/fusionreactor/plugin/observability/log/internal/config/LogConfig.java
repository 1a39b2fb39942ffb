/*
 * Supplies the minimum log level for shipping by reading and writing one agent configuration key
 * through the bound IConfiguration, and reports a failed save as a warning through the bound
 * LogService. The SCR bind and unbind methods set and clear both references, so the getter needs
 * the configuration bound and the setter needs both bound.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.config;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.log.LogService;

/**
 * An implementation of {@link ILogConfig} over the agent configuration: the level is config
 * {@value #SEND_LEVEL_PROPERTY}, INFO when unset or not a number.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ILogConfig.class)
public class LogConfig implements ILogConfig {
    static final String SEND_LEVEL_PROPERTY = "log.send.level";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IConfiguration configuration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LogService logService;

    @Override
    public int getMinimumLogSendLevel() {
        // The default is INFO's number as text, so an unset key and a bad value both come out as
        // INFO: unset gives "800", which parses to 800.
        String level = configuration.getStringValue(SEND_LEVEL_PROPERTY, String.valueOf(Level.INFO.intValue()));
        try {
            // The trim lets " 900 " parse to 900. A level name such as "WARNING" is not a number,
            // so it throws and falls back to 800.
            return Integer.parseInt(level.trim());
        } catch (NumberFormatException e) {
            return Level.INFO.intValue();
        }
    }

    @Override
    public void setMinimumLogSendLevel(Integer level) {
        try {
            // A null level is saved as the text "null", which the getter then reads back as INFO,
            // 800.
            configuration.setValue(SEND_LEVEL_PROPERTY, String.valueOf(level));
        } catch (ConfigurationInvalidException e) {
            // The failure ends here after the warning, so a caller of the setter gets no exception
            // and cannot tell that the save failed.
            logService.log(LogService.LOG_WARNING, "Could not save " + SEND_LEVEL_PROPERTY + " to reactor.conf");
        }
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // The field is cleared only when the service being removed is the one held, so an unbind
        // that arrives after a newer bind leaves the replacement in place.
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
