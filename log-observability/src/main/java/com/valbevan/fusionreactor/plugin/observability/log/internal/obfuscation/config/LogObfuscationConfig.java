/*
 * Reads the masking rules from numbered configuration keys built by ruleValue. Every call is a new
 * lookup, so rule edits apply on the next call. The rule count comes from probing the pattern keys
 * from index 0 upward.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation.config;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

/**
 * An implementation of {@link ILogObfuscationConfig} over the agent configuration. Rule {@code i} is
 * {@code log.obfuscation.<i>.files}, {@code log.obfuscation.<i>.pattern} and
 * {@code log.obfuscation.<i>.replacement} (default "*****"); the rules are those from 0 up to the
 * first index without a pattern.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ILogObfuscationConfig.class)
public class LogObfuscationConfig implements ILogObfuscationConfig {
    private static final String RULE_PREFIX = "log.obfuscation.";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IConfiguration configuration;

    @Override
    public int getRulesCount() {
        int count = 0;
        // One missing index ends the list. With patterns at indexes 0 and 2 only, the count is 1,
        // and rule 2 is ignored.
        while (!getPatternsToObfuscate(count).isEmpty()) {
            count++;
        }
        return count;
    }

    @Override
    public String getLogFilenames(int index) {
        return ruleValue(index, "files", "");
    }

    @Override
    public String getPatternsToObfuscate(int index) {
        return ruleValue(index, "pattern", "");
    }

    @Override
    public String getReplacementText(int index) {
        // The "*****" default applies only when the key is unset. The value is used as a
        // replaceAll replacement, so "$" and "\" in it act as group references and escapes.
        return ruleValue(index, "replacement", "*****");
    }

    private String ruleValue(int index, String name, String defaultValue) {
        return configuration.getStringValue(RULE_PREFIX + index + "." + name, defaultValue);
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // Only a matching unbind clears the reference, so a replacement bound earlier survives.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }
}
