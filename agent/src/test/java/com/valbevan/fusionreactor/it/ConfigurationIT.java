/*
 * Checks that the premain left a single running configuration, returned both by FRAPI and by
 * ConfigurationHook, that holds the shipped default values.
 */
package com.valbevan.fusionreactor.it;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** Runs in a JVM started with -javaagent: the packaged agent jar. */
public class ConfigurationIT {

    @Test
    public void thePremainRegistersOneRunningConfigurationWithTheShippedDefaults() {
        FRAPI frapi = FRAPI.getInstance();

        assertEquals(100, frapi.getRunningConfiguration().getIntValue("mongo.runtime.limit.stack_recorder"));
        // assertSame proves these are one shared instance, not two equal ones, so a value read
        // through either path comes from the same object.
        assertSame(frapi.getRunningConfiguration(), ConfigurationHook.getInstance());
        assertEquals("500-599", ConfigurationHook.getInstance().getStringValueOrDefault("request.statuscode.inclusions", ""));
    }
}
