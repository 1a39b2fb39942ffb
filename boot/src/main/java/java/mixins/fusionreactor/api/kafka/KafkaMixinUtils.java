package java.mixins.fusionreactor.api.kafka;

import java.lang.reflect.Method;
import java.management.fusionreactor.Management;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the Kafka mixins. Their bodies are copied into Kafka classes and may name only JDK types,
 * so the library fields and methods whose types are Kafka's are reached here by reflection.
 */
public class KafkaMixinUtils {
    /**
     * Whether a poll that returned records also gets a span, which then parents the spans of its records.
     * On unless fr.observability.trace.kafka.receive_span.enabled is set to anything other than "true".
     */
    public static final boolean RECEIVE_SPAN_ENABLED = Boolean.parseBoolean(System.getProperty("fr.observability.trace.kafka.receive_span.enabled", "true"));

    private static final String RECORD_ITERATOR = "com.valbevan.fusionreactor.tracingclasses.kafka.FRConsumerRecordIterator";
    private static final String TRACING_CLASSES_LOADER = "com.valbevan.fusionreactor.agent.classloader.TracingClassesClassLoader";

    /** Whether record iterators of this thread are wrapped; the agent turns it off while it reads records itself. */
    private static final ThreadLocal<Boolean> ENABLED = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.TRUE;
        }
    };

    /**
     * FRConsumerRecordIterator.wrap per ConsumerRecords class, or FALSE where it cannot be had. The class is
     * defined by the agent's tracing-classes loader over the Kafka classes' loader, so it links against them.
     */
    private static final ClassValue<Object> WRAP = new ClassValue<Object>() {
        @Override
        protected Object computeValue(Class<?> recordsClass) {
            try {
                ClassLoader agentLoader = Management.getFusionReactorAgent().getClass().getClassLoader();
                ClassLoader loader = (ClassLoader) Class.forName(TRACING_CLASSES_LOADER, true, agentLoader)
                        .getConstructor(ClassLoader.class, List.class)
                        .newInstance(recordsClass.getClassLoader(), Collections.singletonList(RECORD_ITERATOR));
                return loader.loadClass(RECORD_ITERATOR).getMethod("wrap", Iterator.class);
            } catch (Throwable t) {
                return Boolean.FALSE;
            }
        }
    };

    /** Sets this thread's flag and returns the one it replaces. */
    public static boolean setEnabled(boolean enabled) {
        boolean previous = ENABLED.get();
        ENABLED.set(enabled);
        return previous;
    }

    public static boolean wrappingEnabled() {
        return ENABLED.get();
    }

    /** The iterator of the records through FRConsumerRecordIterator.wrap; the iterator itself when that fails. */
    @SuppressWarnings("unchecked")
    public static <T> Iterator<T> wrapIterator(Object records, Iterator<T> iterator) {
        if (records == null || !wrappingEnabled()) {
            return iterator;
        }
        try {
            Object wrap = WRAP.get(records.getClass());
            if (wrap instanceof Method) {
                return (Iterator<T>) ((Method) wrap).invoke(null, iterator);
            }
        } catch (Throwable ignored) {
        }
        return iterator;
    }

    /** The result of the object's public method of that name and argument count; null when it fails. */
    public static Object invoke(Object target, String name, Object... args) {
        if (target == null) {
            return null;
        }
        try {
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** "host:port" of a Kafka Node, or null. */
    public static String hostAndPort(Object node) {
        Object host = invoke(node, "host");
        return host == null ? null : host + ":" + invoke(node, "port");
    }

    /** A record's Headers as name to values (UTF-8; null for a null value), in order; null when the object is no Headers. */
    public static Map<String, List<String>> trackedHeaders(Object headers) {
        if (!(headers instanceof Iterable)) {
            return null;
        }
        Map<String, List<String>> tracked = new LinkedHashMap<String, List<String>>();
        for (Object header : (Iterable<?>) headers) {
            Object key = invoke(header, "key");
            if (key == null) {
                continue;
            }
            List<String> values = tracked.get(key.toString());
            if (values == null) {
                values = new ArrayList<String>();
                tracked.put(key.toString(), values);
            }
            Object value = invoke(header, "value");
            values.add(value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : null);
        }
        return tracked;
    }
}
