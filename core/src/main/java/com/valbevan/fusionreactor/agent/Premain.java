package com.valbevan.fusionreactor.agent;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.io.File;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;
import java.util.logging.Level;

/**
 * The agent's start ({@code java -javaagent:<agent jar> ...}). This class names no boot jar type: those
 * resolve only once the boot jar is on the bootstrap search path, so the rest runs in {@link FusionReactorAgent}.
 */
public class Premain {
    /** The boot jar (every class of a java.* package), carried inside the agent jar. */
    static final String BOOT_JAR = "fusionreactor-boot.jar";

    public static void premain(String agentArgs, Instrumentation instrumentation) {
        try {
            instrumentation.appendToBootstrapClassLoaderSearch(new JarFile(extract(BOOT_JAR)));
            FusionReactorAgent.start(instrumentation);
            FusionLoggerServiceHook.getLogger().log("reactor", Level.INFO, "Agent started (java "
                    + System.getProperty("java.version") + ", log folder " + FusionLoggerServiceHook.getLogFolder() + ")");
        } catch (Throwable t) {
            FusionLoggerServiceHook.getLogger().log("reactor", Level.SEVERE, "Agent failed to start", t);
        }
    }

    /** Copies a resource of the agent jar to a temporary file. */
    static File extract(String resource) throws Exception {
        File file = File.createTempFile(resource.replace(".jar", "-"), ".jar");
        file.deleteOnExit();
        try (InputStream in = Premain.class.getResourceAsStream("/" + resource)) {
            if (in == null) {
                throw new IllegalStateException(resource + " is missing from the agent jar");
            }
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
