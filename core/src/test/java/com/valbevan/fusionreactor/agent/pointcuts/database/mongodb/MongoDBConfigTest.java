/*
 * Checks how MongoDBConfig resolves its settings from three sources: a temporary configuration
 * file installed through FRAPI, a system property, and the defaults for keys the file omits.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.config.AgentConfiguration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MongoDBConfigTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheFileAndSystemPropertiesAndTheShippedDefaultsOtherwise() throws Exception {
        File file = folder.newFile("reactor.conf");
        Files.write(file.toPath(), ("mongo.explain.threshold=42\nmongo.stack_recorder.active=true\n"
                + "mongo.queryplan.verbosity=executionStats\n").getBytes(StandardCharsets.UTF_8));
        // The file sets executionStats for this key; this property is expected to override it.
        System.setProperty("mongo.queryplan.verbosity", "queryPlanner");
        try {
            FRAPI.setInstance(new FRAPI(new AgentConfiguration(file)));

            assertEquals(42, MongoDBConfig.getQueryPlanThreshold());
            assertTrue(MongoDBConfig.isStackTraceActive());
            assertEquals("the system property wins", "queryPlanner", MongoDBConfig.getExplainLevel());
            // None of the remaining keys is in the file, so these assertions fix the defaults:
            // 100, an empty pattern list, no text limit, and advanced transactions on.
            assertEquals(100, MongoDBConfig.getStackRecorderLimit());
            assertEquals("", MongoDBConfig.getStackTracePatternList());
            assertEquals(Integer.MAX_VALUE, MongoDBConfig.getTextLimit());
            assertTrue(MongoDBConfig.advancedMongoTransactionsActive());
        } finally {
            // Both the property and the FRAPI instance are process-wide, so they are cleared even
            // when an assertion fails.
            System.clearProperty("mongo.queryplan.verbosity");
            FRAPI.setInstance(null);
        }
    }
}
