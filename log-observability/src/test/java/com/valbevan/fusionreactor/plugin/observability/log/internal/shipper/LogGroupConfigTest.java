/*
 * Checks LogGroupConfig's ship-or-not decision for each data type. Its configuration is an
 * IConfiguration backed by a HashMap, so every value read and written goes through that map.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.shipper;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.log.internal.model.FrLogDataType;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LogGroupConfigTest {

    @Test
    public void shipsDefaultLogsAlwaysGroupsAsConfiguredAndUndefinedNever() {
        Map<String, String> values = new HashMap<>();
        // Only the transaction key is set. METRIC has no key, so its false result comes from
        // LogGroupConfig's own default.
        values.put("log.shipping.transaction", "true");
        LogGroupConfig config = new LogGroupConfig();
        config.bindConfiguration(new IConfiguration() {
            public String getStringValue(String key) { return values.get(key); }
            // getOrDefault passes the caller's fallback through for unset keys, the same way the
            // two-argument getter is used elsewhere in the plugin.
            public String getStringValue(String key, String def) { return values.getOrDefault(key, def); }
            public boolean getBooleanValue(String key) { return Boolean.parseBoolean(values.get(key)); }
            public void setValue(String key, String value) { values.put(key, value); }
        });

        // DEFAULT ships even though no key for it is in the map.
        assertTrue(config.shouldShipLog(FrLogDataType.DEFAULT));
        assertTrue(config.shouldShipLog(FrLogDataType.TRANSACTION));
        assertFalse(config.shouldShipLog(FrLogDataType.METRIC));
        // UNDEFINED is refused even though no configuration says anything about it.
        assertFalse(config.shouldShipLog(FrLogDataType.UNDEFINED));
    }
}
