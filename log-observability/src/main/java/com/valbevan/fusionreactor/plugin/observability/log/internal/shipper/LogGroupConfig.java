/*
 * Decides which groups of log records are shipped, with one on/off setting each for transaction,
 * metric and support logs. A setting comes from its system property when that property is
 * non-empty, and otherwise from the config store, defaulting to "false". A set property is copied
 * into the config store at activate. While the property is set, the getter returns it and the
 * matching setter writes nothing. shouldShipLog maps a data type to its setting and is where these
 * strings become booleans.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.shipper;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.log.internal.model.FrLogDataType;

import java.io.IOException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * An implementation of {@link ILogGroupConfig} that stores which groups of logs should be shipped.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ILogGroupConfig.class)
public class LogGroupConfig implements ILogGroupConfig {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logService;

    /**
     * Read once at class load, so later changes to these properties are not seen.
     */
    private static final String LOG_SHIP_TRANSACTION_GROUP = System.getProperty("fr.observability.log.group.transaction");
    private static final String LOG_SHIP_METRIC_GROUP = System.getProperty("fr.observability.log.group.metric");
    private static final String LOG_SHIP_SUPPORT_GROUP = System.getProperty("fr.observability.log.group.support");

    /**
     * An empty property counts as unset: a property given with no value leaves the config store in
     * charge of that group.
     */
    private static final boolean HAS_SHIP_TRANSACTION_GROUP_PROPERTY = LOG_SHIP_TRANSACTION_GROUP != null && !LOG_SHIP_TRANSACTION_GROUP.isEmpty();
    private static final boolean HAS_SHIP_METRIC_GROUP_PROPERTY = LOG_SHIP_METRIC_GROUP != null && !LOG_SHIP_METRIC_GROUP.isEmpty();
    private static final boolean HAS_SHIP_SUPPORT_GROUP_PROPERTY = LOG_SHIP_SUPPORT_GROUP != null && !LOG_SHIP_SUPPORT_GROUP.isEmpty();

    public LogGroupConfig() {
    }

    protected void activate(ComponentContext ctx) throws IOException {
        if (HAS_SHIP_TRANSACTION_GROUP_PROPERTY) {
            // Writes the override into the config store, so the stored config value matches what
            // the getter returns.
            saveConfigItem(TRANSACTION_LOG_GROUP_PROPERTY, LOG_SHIP_TRANSACTION_GROUP);
        }
        if (HAS_SHIP_METRIC_GROUP_PROPERTY) {
            saveConfigItem(METRIC_LOG_GROUP_PROPERTY, LOG_SHIP_METRIC_GROUP);
        }
        if (HAS_SHIP_SUPPORT_GROUP_PROPERTY) {
            saveConfigItem(SUPPORT_LOG_GROUP_PROPERTY, LOG_SHIP_SUPPORT_GROUP);
        }
    }

    @Override
    public String getTransactionLogsShipping() {
        // The property wins over the config store on every read, not only at activate.
        if (HAS_SHIP_TRANSACTION_GROUP_PROPERTY) {
            return LOG_SHIP_TRANSACTION_GROUP;
        }

        return configuration.getStringValue(TRANSACTION_LOG_GROUP_PROPERTY, DEFAULT_VALUE);
    }

    @Override
    public String getMetricLogsShipping() {
        if (HAS_SHIP_METRIC_GROUP_PROPERTY) {
            return LOG_SHIP_METRIC_GROUP;
        }

        return configuration.getStringValue(METRIC_LOG_GROUP_PROPERTY, DEFAULT_VALUE);
    }

    @Override
    public String getSupportLogsShipping() {
        if (HAS_SHIP_SUPPORT_GROUP_PROPERTY) {
            return LOG_SHIP_SUPPORT_GROUP;
        }

        return configuration.getStringValue(SUPPORT_LOG_GROUP_PROPERTY, DEFAULT_VALUE);
    }

    @Override
    public void setTransactionLogsShipping(String value) {
        // Skipped while the system property is set, because the getter would keep returning the
        // property value anyway.
        if (!HAS_SHIP_TRANSACTION_GROUP_PROPERTY) {
            saveConfigItem(TRANSACTION_LOG_GROUP_PROPERTY, value);
        }
    }

    @Override
    public void setMetricLogsShipping(String value) {
        if (!HAS_SHIP_METRIC_GROUP_PROPERTY) {
            saveConfigItem(METRIC_LOG_GROUP_PROPERTY, value);
        }
    }

    @Override
    public void setSupportLogsShipping(String value) {
        if (!HAS_SHIP_SUPPORT_GROUP_PROPERTY) {
            saveConfigItem(SUPPORT_LOG_GROUP_PROPERTY, value);
        }
    }

    @Override
    public boolean shouldShipLog(FrLogDataType frDataType) {
        switch (frDataType) {
            case DEFAULT:
                // Logs of the default type are always shipped.
                return true;
            case TRANSACTION:
                // Boolean.parseBoolean is true only for "true" in any letter case, so values such
                // as "yes", "1" or "" mean the group is not shipped.
                return Boolean.parseBoolean(getTransactionLogsShipping());
            case METRIC:
                return Boolean.parseBoolean(getMetricLogsShipping());
            case SUPPORT:
                return Boolean.parseBoolean(getSupportLogsShipping());
            // Any other data type is not shipped; a null type throws NullPointerException at the
            // switch.
            default:
                return false;
        }
    }

    private void saveConfigItem(String configKey, String configValue) {
        try {
            // Both activate and the setters store their values through this method.
            configuration.setValue(configKey, configValue);
        } catch (ConfigurationInvalidException e) {
            LogService ls = this.logService;
            ls.log(LogService.LOG_WARNING, "Could not save " + configKey + " to reactor.conf");
        }
    }

    protected void bindConfiguration(IConfiguration ref) {
        configuration = ref;
    }

    protected void unbindConfiguration(IConfiguration ref) {
        if (configuration == ref) {
            configuration = null;
        }
    }

    protected void bindLogService(LogService service) {
        logService = service;
    }

    protected void unbindLogService(LogService service) {
        if (logService == service) {
            logService = null;
        }
    }
}
