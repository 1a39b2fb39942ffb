/*
 * Checks, in a JVM started with the agent, that the agent's bridge class is defined by the
 * bootstrap loader and that the agent logged its start.
 */
package com.valbevan.fusionreactor.it;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Runs in a JVM started with -javaagent: the packaged agent jar. */
public class AgentStartIT {

    @Test
    public void bootJarClassesLoadFromTheSystemClassLoaderThroughTheBootstrapLoader() throws Exception {
        // Passing false skips initialization. A null from getClassLoader means the bootstrap
        // loader defined the class, even though the system loader was asked for it.
        Class<?> bridge = Class.forName("java.management.fusionreactor.Management", false, ClassLoader.getSystemClassLoader());
        assertNull("defined by the bootstrap loader", bridge.getClassLoader());

        String agentLog = new String(Files.readAllBytes(new File(System.getProperty("it.log.dir"), "reactor.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(agentLog, agentLog.contains("Agent started"));
    }
}
