package com.valbevan.fusionreactor.agent.osgi;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.AgentConfiguration;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.log.ILogAPI;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.toolkit.thread.FusionReactorScheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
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
    static final String EVENT_ADMIN = "org.apache.felix.eventadmin";
    static final String LOG_SERVICE = "org.apache.felix.log";
    /** The property of the log plugin's activation event that holds its {@link ILogAPI}. */
    static final String LOG_API_ACTIVATION = "observability.api.log.activation";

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
                listen(started.getBundleContext(), bundle);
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

    /**
     * Registers the agent's listeners with the service bundles once each has started: the osgi log gets each
     * LogService entry of level INFO or above, and the agent's logs go to the log plugin's API once it posts its
     * activation. Their interfaces are classes of those bundles, so the listeners are proxies over them. Felix SCR
     * starts after both (bundles start in name order), so no plugin component logs or activates before.
     */
    static void listen(BundleContext context, Bundle bundle) throws Exception {
        if (EVENT_ADMIN.equals(bundle.getSymbolicName())) {
            Hashtable<String, Object> topic = new Hashtable<>();
            topic.put("event.topics", ILogAPI.class.getName().replace('.', '/'));
            context.registerService("org.osgi.service.event.EventHandler", proxy(bundle.loadClass("org.osgi.service.event.EventHandler"), event -> {
                Object api = event.getClass().getMethod("getProperty", String.class).invoke(event, LOG_API_ACTIVATION);
                if (api instanceof ILogAPI) {
                    FusionLoggerServiceHook.setLogAPI((ILogAPI) api);
                }
            }), topic);
        } else if (LOG_SERVICE.equals(bundle.getSymbolicName())) {
            Class<?> reader = bundle.loadClass("org.osgi.service.log.LogReaderService");
            Class<?> entry = bundle.loadClass("org.osgi.service.log.LogEntry");
            Class<?> listener = bundle.loadClass("org.osgi.service.log.LogListener");
            AgentLogger osgiLog = new AgentLogger();
            Object logListener = proxy(listener, logged -> {
                int level = (Integer) entry.getMethod("getLevel").invoke(logged);
                if (level <= Logger.LOG_INFO) {
                    osgiLog.doLog((Bundle) entry.getMethod("getBundle").invoke(logged), null, level,
                            (String) entry.getMethod("getMessage").invoke(logged), (Throwable) entry.getMethod("getException").invoke(logged));
                }
            });
            reader.getMethod("addLogListener", listener).invoke(context.getService(context.getServiceReference(reader.getName())), logListener);
        }
    }

    /** A listener of a bundle's one-method interface: {@code call} takes the argument of each call of that method. */
    static Object proxy(Class<?> listener, Listener call) {
        return Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                call.accept(args[0]);
                return null;
            }
        });
    }

    interface Listener {
        void accept(Object argument) throws Exception;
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
