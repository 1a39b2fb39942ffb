package com.valbevan.fusionreactor.agent.osgi;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.AgentConfiguration;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.toolkit.thread.FusionReactorScheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.apache.felix.framework.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The OSGi plugin host: an embedded Felix framework that runs the plugin bundles. The system bundle exports the
 * agent's packages and carries the core services the plugin components reference; then every bundle the agent jar
 * carries under {@value #BUNDLES} (Felix SCR and the OSGi services it needs, and the plugins) is installed and started.
 */
public class PluginHost {
    /** The folder of the agent jar that holds the bundles to install. */
    static final String BUNDLES = "bundles/";
    /** The agent's packages: exported through the system bundle, so that the bundles share the agent's classes. */
    static final String AGENT_PACKAGES = "com/valbevan/";
    static final String LOG = "osgi";

    private static volatile Framework framework;

    /** The running framework, or null before {@link #start()}. */
    public static Framework getFramework() {
        return framework;
    }

    public static synchronized Framework start() throws Exception {
        if (framework != null) {
            return framework;
        }
        File source = codeSource();
        Path storage = Files.createTempDirectory("fusionreactor-osgi");
        Map<String, Object> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, String.join(",", agentPackages(source)));
        // the host program's URL handlers stay as they are
        config.put("felix.service.urlhandlers", "false");
        config.put("felix.log.logger", new AgentLogger());
        FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class, PluginHost.class.getClassLoader()).iterator().next();
        // Felix takes non-String values (the logger) from the same map; the factory's signature is Map<String, String>
        @SuppressWarnings({"unchecked", "rawtypes"})
        Framework started = factory.newFramework((Map) config);
        started.start();
        registerCoreServices(started.getBundleContext());

        List<Bundle> installed = new ArrayList<>();
        for (String name : bundleNames(source)) {
            try (InputStream in = PluginHost.class.getResourceAsStream("/" + name)) {
                installed.add(started.getBundleContext().installBundle(name, in));
            } catch (Exception e) {
                log(Level.SEVERE, "Cannot install plugin bundle " + name, e);
            }
        }
        for (Bundle bundle : installed) {
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) != null) {
                continue;
            }
            try {
                bundle.start();
            } catch (Exception e) {
                log(Level.SEVERE, "Cannot start plugin bundle " + bundle.getSymbolicName(), e);
            }
        }
        framework = started;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(started, storage), "FusionReactor OSGi shutdown"));
        log(Level.INFO, "OSGi plugin host started with " + installed.size() + " bundles", null);
        return started;
    }

    /** The core services the plugin components reference, registered by the system bundle. */
    static void registerCoreServices(BundleContext context) {
        context.registerService(IConfiguration.class, AgentConfiguration.getInstance(), null);
        context.registerService(IFusionLoggerService.class, FusionLoggerServiceHook.getLogger(), null);
        context.registerService(IScheduler.class, FusionReactorScheduler.getScheduler(), null);
        ITransit transit = AgentImplementationHook.getTransit();
        if (transit != null) {
            context.registerService(ITransit.class, transit, null);
        }
    }

    /** The jar (or class folder) the agent's classes are loaded from. */
    static File codeSource() throws Exception {
        URL location = PluginHost.class.getProtectionDomain().getCodeSource().getLocation();
        return new File(location.toURI());
    }

    /** Every package of the agent's own classes, by name. */
    static TreeSet<String> agentPackages(File source) throws IOException {
        TreeSet<String> packages = new TreeSet<>();
        for (String entry : entries(source, AGENT_PACKAGES)) {
            int slash = entry.lastIndexOf('/');
            if (entry.endsWith(".class") && slash > 0) {
                packages.add(entry.substring(0, slash).replace('/', '.'));
            }
        }
        return packages;
    }

    /** The resource names of the bundles the agent carries, in name order. */
    static TreeSet<String> bundleNames(File source) throws IOException {
        TreeSet<String> names = new TreeSet<>();
        for (String entry : entries(source, BUNDLES)) {
            if (entry.endsWith(".jar") && entry.indexOf('/', BUNDLES.length()) < 0) {
                names.add(entry);
            }
        }
        return names;
    }

    /** The names of the files under a folder of the agent jar (or class folder), '/' separated. */
    static List<String> entries(File source, String folder) throws IOException {
        List<String> names = new ArrayList<>();
        if (source.isFile()) {
            try (JarFile jar = new JarFile(source)) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (!entry.isDirectory() && entry.getName().startsWith(folder)) {
                        names.add(entry.getName());
                    }
                }
            }
        } else {
            Path root = source.toPath();
            Path start = root.resolve(folder);
            if (Files.isDirectory(start)) {
                try (Stream<Path> files = Files.walk(start)) {
                    files.filter(Files::isRegularFile)
                            .forEach(p -> names.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
                }
            }
        }
        return names;
    }

    static void stop(Framework running, Path storage) {
        try {
            running.stop();
            running.waitForStop(5000);
            try (Stream<Path> files = Files.walk(storage)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        } catch (Exception ignored) {
            // the JVM is going down
        }
    }

    static void log(Level level, String message, Throwable t) {
        FusionLoggerServiceHook.getLogger().log(LOG, level, message, t);
    }

    /** Writes the framework's own messages (errors and warnings) to the agent's "osgi" log instead of stdout. */
    static class AgentLogger extends Logger {
        AgentLogger() {
            setLogLevel(LOG_WARNING);
        }

        @Override
        protected void doLog(Bundle bundle, ServiceReference sr, int level, String msg, Throwable throwable) {
            PluginHost.log(level == LOG_ERROR ? Level.SEVERE : level == LOG_WARNING ? Level.WARNING : Level.INFO,
                    (bundle != null ? bundle.getSymbolicName() + ": " : "") + msg, throwable);
        }
    }
}
