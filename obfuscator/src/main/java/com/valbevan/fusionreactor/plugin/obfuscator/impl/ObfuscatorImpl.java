package com.valbevan.fusionreactor.plugin.obfuscator.impl;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.osgi.obfuscator.ObfuscatorHook;
import com.valbevan.fusionreactor.toolkit.FileUtils;
import com.valbevan.fusionreactor.toolkit.IPUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * This class is responsible for controlling the obfuscation for FusionReactor.
 */
@Component(immediate = true)
@Service(value=IObfuscator.class)
public class ObfuscatorImpl implements IObfuscator, EventHandler{

    protected final List<String> blackList = new CopyOnWriteArrayList<>();
    protected volatile boolean obfuscateEnabled = false;
    protected volatile boolean obfuscateIPEnabled = false;
    protected volatile boolean cardObfuscationEnabled = false;

    @Reference(cardinality= ReferenceCardinality.MANDATORY_UNARY)
    protected IConfiguration configuration;

    @Reference(cardinality= ReferenceCardinality.MANDATORY_UNARY)
    private IFusionLoggerService logger;

    /**
     * Called by the service container, we do the setup for this service here.
     *
     * @param context the service container config.
     */
    @Activate
    protected void activate(ComponentContext context) {


        Dictionary<String, Object> props = new Hashtable<>(1);
        // Events on this topic trigger handleEvent, which reloads the list and flags.
        props.put(EventConstants.EVENT_TOPIC, new String[] { "obfuscationEvent" });
        context.getBundleContext().registerService( EventHandler.class, this, props);

        reloadObfuscationValues();
        obfuscateEnabled = configuration.getBooleanValue("request.obfuscate.parameters");
        obfuscateIPEnabled = configuration.getBooleanValue("request.obfuscate.ip");
        cardObfuscationEnabled = configuration.getBooleanValue("request.cloud.cardobfuscation");

        // The hook is set only after the list and flags are loaded, so callers reaching this
        // instance through the hook never see the initial false defaults.
        ObfuscatorHook.setObfuscator(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String obfuscate(String key, String value) {
        // A null value returns an empty string before any rule applies.
        if(value == null) return "";
        if(obfuscateIPEnabled && isInetAddress(value)) return "0.0.0.0";
        if(obfuscateEnabled && (blackList.contains(key.trim()) || blackList.size() == 0)) return "?";
        if(cardObfuscationEnabled && isCreditCardValue(value)) return "?";
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String obfuscate(String key, Object[] value) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        boolean first = true;
        // Same key rule as the single-value form. Every element becomes "?", so ["a", "b"] gives
        // "[?, ?]" and the element count stays visible.
        if(obfuscateEnabled && (blackList.contains(key.trim()) || blackList.size() == 0)) {
            for (Object aValue : value) {
                if (!first) sb.append(", ");
                first = false;
                sb.append("?");
            }
        }else {
            for (Object single : value) {
                if (!first) sb.append(", ");
                first = false;
                // A null element leaves an empty slot, e.g. "[x, ]".
                if (single == null) {
                    sb.append("");
                } else if(cardObfuscationEnabled){
                    if(isCreditCardValue((String) single)) sb.append("?");
                    else sb.append(single.toString());
                }else{
                    sb.append(single.toString());
                }
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Check if the string looks like a credit card number: at least 14 characters,
     * starting with a digit, and numeric once '-', '_' and spaces are removed.
     *
     * @param value the value to test.
     * @return true if passes.
     */
    private boolean isCreditCardValue(String value) {
        if(value == null) return false;
        // The length check counts separators too, so "1234 5678 9012" (14 characters) passes this
        // step.
        if(value.length() < 14) return false; // Creditcard number wont be less than 14 without some number padding
        if(!Character.isDigit(value.charAt(0))) return false; // Creditcards start with a number not a letter
        try {
            // Separators are removed before parsing, so "4111-1111-1111-1111" parses as a 16-digit
            // number. A value longer than Long's range of 19 digits fails to parse and is not
            // treated as a card.
            Long.parseLong(value.replaceAll("[-_ ]", ""));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isInetAddress(final String ipAddress) {
        // An IPv4 literal only counts when it has exactly four dot-separated parts.
        if(IPUtils.isIPv4LiteralAddress(ipAddress)) return ipAddress.split("\\.").length == 4;
        else return IPUtils.isIPv6LiteralAddress(ipAddress);
    }

    /**
     * Check if obfuscation is enabled in the configuration.
     *
     * @return true if obfuscation is on.
     */
    public boolean isEnabled() {
        return obfuscateEnabled;
    }

    /**
     * Check if credit card obfuscation is enabled in the configuration.
     */
    public boolean isCardObfuscationEnabled() {
        return cardObfuscationEnabled;
    }

    /**
     * Check if IP address obfuscation is enabled.
     *
     * @return true if we are obfuscating the IP address.
     */
    public boolean isIPObfuscationEnabled() {
        return obfuscateIPEnabled;
    }

    /**
     * Load the data from the configuration file into the black list ready for
     * the obfuscation logic.
     */
    protected void reloadObfuscationValues() {
        String parameter = configuration.getStringValue("request.obfuscate.variable");
        String fileParameter = configuration.getStringValue("request.obfuscate.file");
        List<String> newList = new ArrayList<>();
        // File entries are read only when this system property is unset. The variable entries are
        // always added.
        if(System.getProperty("fr.request.obfuscate.parameters") == null){
            if(fileParameter != null && !fileParameter.isEmpty()) readConfigFile(fileParameter, newList);
        }
        // Variable entries are skipped if already present, including entries from the file, but
        // duplicate lines within the file are kept.
        createBlacklist(parameter, newList);
        blackList.clear();
        blackList.addAll(newList);
    }

    /**
     * OSGi communication
     *
     * Handles all events that are relevant for obfuscation.
     *
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(Event event) {
        // Same loading steps as activate, without registering the handler again.
        reloadObfuscationValues();
        obfuscateEnabled = configuration.getBooleanValue("request.obfuscate.parameters");
        obfuscateIPEnabled = configuration.getBooleanValue("request.obfuscate.ip");
        cardObfuscationEnabled = configuration.getBooleanValue("request.cloud.cardobfuscation");
    }

    /**
     * Populate the given list from the given string by splitting the
     * string.
     * <p>
     * Splitting is done on ',' and ';'
     *
     * @param parameter the string to split.
     * @param newList the list to add to.
     */
    private void createBlacklist(String parameter, List<String> newList) {
        // Either separator splits, so "a, b;;c" gives "a", "b" and "c". Empty pieces are dropped.
        String[] toSplit = parameter.split(",|;");
        for (String single : toSplit) {
            single = single.trim();
            if (!newList.contains(single) && !single.isEmpty()) {
                newList.add(single);
            }
        }
    }


    /**
     * Read the obfuscation file into the given list.
     *
     * @param fileParam the file location.
     * @param newList the list to add data to.
     */
    private void readConfigFile(String fileParam, List<String> newList) {
        File file = new File(fileParam);
        // A missing or unreadable file is logged and skipped, so the list holds only the variable
        // entries.
        if(!file.isFile() || !file.canRead()) {
            logger.log("reactor", Level.SEVERE, "Obfuscation file setting is pointing " +
                "to an invalid location");
            return;
        }
        try {
            String fileData = FileUtils.readFile(file);
            // Lines are trimmed, which also strips the '\r' of "\r\n" line endings.
            String[] split = fileData.split("\n");
            for (String line : split) {
                line = line.trim();
                if(!line.isEmpty()) newList.add(line);
            }
        } catch (IOException e) {
            logger.log("reactor", Level.SEVERE, e.toString());
        }
    }

    /**
     * Bind the configuration service.
     *
     * @param configuration the service.
     */
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Unbind the configuration service.
     *
     * @param configuration the service.
     */
    protected void unbindConfiguration(IConfiguration configuration) {
        // The field is cleared only when the instance being unbound is the current one, so a
        // replacement bound first is kept.
        if(this.configuration == configuration) this.configuration = null;
    }

    /**
     * Bind the logger.
     *
     * @param logger the service.
     */
    protected void bindLogger(IFusionLoggerService logger) {
        this.logger = logger;
    }

    /**
     * Unbind the logger.
     *
     * @param logger the service.
     */
    protected void unbindLogger(IFusionLoggerService logger) {
        // Same rule as unbindConfiguration: a logger bound before the old one is unbound is kept.
        if(this.logger == logger) this.logger = null;
    }
}
