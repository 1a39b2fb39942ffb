/*
 * Covers writing a value through AgentConfiguration and reading it back from the same file in a
 * temporary folder.
 */
package com.valbevan.fusionreactor.config;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class AgentConfigurationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void setValueWritesTheFileBackKeepingTheUsersEdits() throws Exception {
        File file = new File(folder.getRoot(), "reactor.conf");
        IConfiguration configuration = new AgentConfiguration(file);
        // The file is overwritten after the configuration was created, as a user would edit it;
        // setValue must keep that edit rather than write back its own older view.
        Files.write(file.toPath(), "j2ee.path=/edited\n".getBytes(StandardCharsets.UTF_8));

        configuration.setValue("log.scrape.targets", "/var/log/*.log");

        // A fresh instance reads only what reached the file, so these checks see the written
        // result: the new key, the edited path kept, and log.scrape.offsets expected as "{ }".
        AgentConfiguration reloaded = new AgentConfiguration(file);
        assertEquals("/var/log/*.log", reloaded.getStringValue("log.scrape.targets", ""));
        assertEquals("/edited", reloaded.getStringValueOrDefault("j2ee.path", ""));
        assertEquals("{ }", reloaded.getStringValue("log.scrape.offsets"));
    }

    @Test
    public void setValueWithoutAValueIsInvalid() {
        try {
            // A null value must raise ConfigurationInvalidException; fail() throws an
            // AssertionError, which the catch does not take, so a missing exception fails the
            // test.
            new AgentConfiguration(new File(folder.getRoot(), "reactor.conf")).setValue("log.scrape.targets", null);
            fail();
        } catch (ConfigurationInvalidException expected) {
        }
    }
}
