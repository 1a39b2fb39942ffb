/*
 * Holds the scrape settings the log scraper reads on each run: the comma-separated target list and
 * a byte offset for each scraped file. Targets come from a system property read once at class
 * load, or otherwise from the "log.scrape.targets" config value. Offsets live in an in-memory map
 * that activate loads from the "log.scrape.offsets" JSON value. Each updateOffset changes the map
 * and then writes the whole map back as JSON, so offsets saved in an earlier run are only seen
 * once activate has run.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.scrape.config;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.SerializationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * An implementation of {@link IScrapeConfig} that stores:
 * <ul>
 *     <li>The scrape path/glob from {@link IConfiguration}</li>
 *     <li>The file offsets of a scraped target</li>
 *  </ul>
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IScrapeConfig.class)
public class ScrapeConfig implements IScrapeConfig {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IJsonSerializer serializer;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    /**
     * Keyed by the path passed to getOffset and updateOffset; the scraper passes the file's
     * absolute path. Values are held as any Number and read back with longValue. Until activate
     * replaces the map, or if loading fails, it stays empty, so every file starts at offset 0.
     */
    private Map<String, Number> offsets = new HashMap<String, Number>();

    /**
     * Read once when the class loads. While it is set, it replaces the configured targets, and
     * setTargets no longer changes what getTargets returns.
     */
    private static final String systemPropertyScrapePath = System.getProperty("fr.observability.log.scrape.path");

    public ScrapeConfig() {
    }

    protected void activate(ComponentContext ctx) throws IOException {
        try {
            // With no stored offsets, the default empty JSON object is used, so a first start
            // reads every file from its beginning.
            final String offsetsJson = configuration.getStringValue("log.scrape.offsets", "{ }");
            offsets = serializer.deserialize(offsetsJson, IJsonSerializer.Type.Json, Map.class);
        } catch (Throwable t) {
            final LogService logService = this.logService;
            if (logService != null) {
                logService.log(LogService.LOG_ERROR, "Failed to load config", t);
            }
        }
    }

    /**
     * Returns the target (or targets) to scrape; the value passed in via system property overrides the value stored in config
     */
    public String getJoinedTargets() {
        return systemPropertyScrapePath != null ? systemPropertyScrapePath : getConfigScrapePath();
    }

    /**
     * Returns the target (or targets) to scrape from the reactor.conf.
     *
     * @return the log scrape path
     */
    public String getConfigScrapePath() {
        return configuration.getStringValue("log.scrape.targets", "");
    }

    public String getSystemPropertyScrapePath() {
        return systemPropertyScrapePath;
    }

    public String[] getTargets() {
        List<String> finalTargets = new ArrayList<String>();
        String[] scrapeTargets = getJoinedTargets().split(",");
        for (String s : scrapeTargets) {
            s = s.trim();
            if (!s.isEmpty()) finalTargets.add(s);
        }
        return finalTargets.toArray(new String[0]);
    }

    public void setTargets(String targets) {
        try {
            // Only the config value changes; getTargets picks it up on its next call through
            // getConfigScrapePath.
            configuration.setValue("log.scrape.targets", targets);
        } catch (ConfigurationInvalidException e) {
            LogService ls = this.logService;
            ls.log(LogService.LOG_WARNING, "Could not add targets to reactor.conf");
        }
    }

    public void updateOffset(String target, Number bytesOffset) {
        // The map is updated before saving, so getOffset returns the new value even if saving
        // fails or the serializer is unbound. In that case the value exists only in memory.
        offsets.put(target, bytesOffset);

        final IJsonSerializer serializer = this.serializer;
        if (serializer != null) {
            try {
                // The whole map is written on every call, not just the changed entry.
                configuration.setValue("log.scrape.offsets", serializer.serialize(offsets));
            } catch (SerializationException | ConfigurationInvalidException e) {
                final LogService logService = this.logService;
                logService.log(LogService.LOG_ERROR, "Failed to save offsets config", e);
            }
        }
    }

    public long getOffset(String target) {
        Number offset = offsets.get(target);
        // A path that has never been scraped gives 0, and the scraper then reads that file from
        // its start.
        return offset != null ? offset.longValue() : 0;
    }

    protected void bindSerializer(IJsonSerializer serializer) {
        this.serializer = serializer;
    }

    protected void unbindSerializer(IJsonSerializer serializer) {
        if (this.serializer == serializer) {
            this.serializer = null;
        }
    }

    protected void bindLogService(LogService service) {
        logService = service;
    }

    protected void unbindLogService(LogService service) {
        if (logService == service) {
            logService = null;
        }
    }

    protected void bindConfiguration(IConfiguration ref) {
        configuration = ref;
    }

    protected void unbindConfiguration(IConfiguration ref) {
        if (configuration == ref) {
            configuration = null;
        }
    }
}
