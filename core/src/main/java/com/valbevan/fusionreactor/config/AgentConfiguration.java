/*
 * Loads the configuration once and answers lookups from three layers: the shipped defaults are
 * read from the class path into their own Properties, and a snapshot of the configuration file is
 * held in stored. Each getter falls through system property, then stored, then defaults, and the
 * int and boolean getters parse the resulting string. setValue re-reads the file, changes one key,
 * writes it back, and only then swaps the new snapshot into stored. getInstance builds the shared
 * instance lazily with double-checked locking.
 */
package com.valbevan.fusionreactor.config;

import com.valbevan.fusionreactor.capi.ConfigurationSurrogate;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The agent's one running configuration, read through all three configuration interfaces. A value
 * comes from, in order: the system property of the same name, the configuration file
 * ({@code reactor.conf} in the agent's folder, or the file {@code fr.config.file} names), the
 * defaults the agent ships ({@code default-reactor.conf} beside this class). {@link #setValue}
 * writes the file back.
 */
public class AgentConfiguration implements ConfigurationSurrogate, IConfiguration,
        com.valbevan.fusionreactor.config.osgi.IConfiguration {
    /** Names the configuration file; by default reactor.conf beside the agent jar. */
    public static final String CONFIG_FILE_PROPERTY = "fr.config.file";
    static final String DEFAULTS_RESOURCE = "default-reactor.conf";

    /**
     * Volatile so that double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile AgentConfiguration instance;

    private final File file;
    private final Properties defaults = new Properties();
    /**
     * Replaced whole by setValue rather than edited in place, so readers without locks see either
     * the old snapshot or the new one.
     */
    private volatile Properties stored;

    public AgentConfiguration(File file) {
        this.file = file;
        // When the resource is missing, the stream is null and the reader constructor throws; the
        // catch logs it and every default then reads as absent.
        try (InputStream in = AgentConfiguration.class.getResourceAsStream(DEFAULTS_RESOURCE)) {
            defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            FusionLoggerServiceHook.getLogger().log("reactor", Level.SEVERE, "Cannot read the default configuration", e);
        }
        // Starts empty so that a failed read leaves stored empty, never null, and getStringValue
        // cannot fail on it.
        Properties fromFile = new Properties();
        try {
            fromFile = read();
        } catch (Exception e) {
            FusionLoggerServiceHook.getLogger().log("reactor", Level.SEVERE, "Cannot read the configuration file " + file, e);
        }
        stored = fromFile;
    }

    /** The agent's configuration, loaded on first use. */
    public static AgentConfiguration getInstance() {
        AgentConfiguration current = instance;
        if (current == null) {
            synchronized (AgentConfiguration.class) {
                if (instance == null) {
                    instance = new AgentConfiguration(configFile());
                }
                current = instance;
            }
        }
        return current;
    }

    static File configFile() {
        String name = System.getProperty(CONFIG_FILE_PROPERTY);
        if (name != null && !name.isEmpty()) {
            return new File(name);
        }
        try {
            // A jar location gives its folder, so a jar at X/agent.jar means X/reactor.conf; a
            // classes directory is used as the folder itself.
            File jar = new File(AgentConfiguration.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return new File(jar.isFile() ? jar.getParentFile() : jar, "reactor.conf");
        } catch (Throwable t) {
            // A relative name, resolved against the working directory.
            return new File("reactor.conf");
        }
    }

    public File getFile() {
        return file;
    }

    @Override
    public String getStringValue(String key) {
        // An empty system property is not null, so it still overrides the file and the defaults.
        String value = System.getProperty(key);
        if (value == null) {
            value = stored.getProperty(key);
        }
        return value != null ? value : defaults.getProperty(key);
    }

    @Override
    public String getStringValue(String key, String def) {
        String value = getStringValue(key);
        return value != null ? value : def;
    }

    @Override
    public String getStringValueOrDefault(String key, String def) {
        return getStringValue(key, def);
    }

    @Override
    public boolean getBooleanValue(String key) {
        String value = getStringValue(key);
        // The value is trimmed first, so " TRUE " is true, while "yes" or "1" is false.
        return value != null && Boolean.parseBoolean(value.trim());
    }

    @Override
    public int getIntValue(String key) {
        // This fallback only matters when the value is no number: a file value "abc" over a
        // shipped "30" gives 30, and with no shipped number it gives 0.
        return getIntValue(key, parseInt(defaults.getProperty(key), 0));
    }

    @Override
    public int getIntValue(String key, int def) {
        return parseInt(getStringValue(key), def);
    }

    private static int parseInt(String value, int def) {
        try {
            return value == null ? def : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Sets the value in the file, keeping what else the file holds now (edits made since the start included). */
    @Override
    public synchronized void setValue(String key, String value) throws ConfigurationInvalidException {
        // Only a null value is refused; an empty string is written as an empty value.
        if (key == null || key.trim().isEmpty() || value == null) {
            throw new ConfigurationInvalidException("No value can be set for key " + key + " to " + value);
        }
        try {
            Properties current = read();
            current.setProperty(key, value);
            // getAbsoluteFile gives a bare name such as reactor.conf the working directory as its
            // parent, instead of null.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                current.store(out, "FusionReactor configuration");
            }
            // Reached only after the write has finished; on any failure the previous snapshot
            // stays and the cause is wrapped in the thrown exception.
            stored = current;
        } catch (Exception e) {
            throw new ConfigurationInvalidException("Cannot write " + key + " to " + file, e);
        }
    }

    private Properties read() throws Exception {
        Properties properties = new Properties();
        // A missing file reads as empty, so the first setValue creates the file.
        if (file.isFile()) {
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                properties.load(in);
            }
        }
        return properties;
    }
}
