/*
 * Logs one text through FRAPI to the realtimestats log and expects realtimestats.log in the agent
 * log folder to hold a line ending with INFO and that text.
 */
package com.valbevan.fusionreactor.api;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.config.AgentConfiguration;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

public class FRAPITest {

    @Test
    public void logWritesALineToTheNamedAgentLog() throws Exception {
        // The nanoTime suffix makes the text unique, so a line left by an earlier run cannot
        // satisfy the check.
        String text = "1700000000000 1 " + System.nanoTime();
        new FRAPI(AgentConfiguration.getInstance()).log("realtimestats", null, text);

        File log = new File(FusionLoggerServiceHook.getLogFolder(), "realtimestats.log");
        assertTrue(Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).stream().anyMatch(l -> l.endsWith(" INFO " + text)));
    }
}
