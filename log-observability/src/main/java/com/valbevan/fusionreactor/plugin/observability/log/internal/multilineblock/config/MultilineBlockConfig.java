/*
 * Reads the multiline block rules from numbered configuration keys built by ruleValue. Each getter
 * does a fresh lookup with no cache, so configuration edits show on the next call. getRulesCount
 * probes the pattern keys upward from index 0.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock.config;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

/**
 * An implementation of {@link IMultilineBlockConfig} over the agent configuration. Rule {@code i} is
 * {@code log.multiline.<i>.files}, {@code log.multiline.<i>.pattern} and
 * {@code log.multiline.<i>.lookahead} ("true" or "false", the default); the rules are those from 0
 * up to the first index without a pattern.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IMultilineBlockConfig.class)
public class MultilineBlockConfig implements IMultilineBlockConfig {
    private static final String RULE_PREFIX = "log.multiline.";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IConfiguration configuration;

    @Override
    public int getRulesCount() {
        // Counting stops at the first gap. With patterns at indexes 0, 1 and 3 the count is 2, and
        // rule 3 is never reached. A pattern set to the empty string also ends the list.
        int count = 0;
        while (!getRegexPattern(count).isEmpty()) {
            count++;
        }
        return count;
    }

    @Override
    public String getLogFilenames(int index) {
        return ruleValue(index, "files", "");
    }

    @Override
    public String getRegexPattern(int index) {
        return ruleValue(index, "pattern", "");
    }

    @Override
    public boolean shouldPositivelyLookahead(int index) {
        // parseBoolean ignores case and treats anything other than "true" as false, so "TRUE"
        // gives true and "yes" gives false.
        return Boolean.parseBoolean(ruleValue(index, "lookahead", "false"));
    }

    private String ruleValue(int index, String name, String defaultValue) {
        // For example, index 2 and name "pattern" build the key "log.multiline.2.pattern".
        return configuration.getStringValue(RULE_PREFIX + index + "." + name, defaultValue);
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // The field is cleared only when the departing configuration is the one held.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }
}
