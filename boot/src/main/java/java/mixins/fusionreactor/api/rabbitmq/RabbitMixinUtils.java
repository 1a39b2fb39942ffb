package java.mixins.fusionreactor.api.rabbitmq;

import java.management.fusionreactor.ITraceInjector;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * What the RabbitMQ mixins and the tracing consumer share. Boot classes cannot name the client's types, so the
 * mixins reach its public methods by reflection, through the public type that declares them.
 */
public class RabbitMixinUtils {

    /** Records the message headers on the transaction as property "headers", each value as text. */
    public static void setHeaders(final ITransaction transaction, final Map<String, Object> headers) {
        if (transaction == null || headers == null || headers.isEmpty()) {
            return;
        }
        final Map<String, String> values = new TreeMap<String, String>();
        for (Map.Entry<String, Object> header : headers.entrySet()) {
            if (header.getKey() != null && header.getValue() != null) {
                // LongString, the client's type of string header values, gives its text through toString.
                values.put(header.getKey(), header.getValue() instanceof byte[]
                        ? new String((byte[]) header.getValue(), StandardCharsets.UTF_8)
                        : header.getValue().toString());
            }
        }
        transaction.setProperty("headers", values);
    }

    /**
     * The headers of an outgoing message with the current trace context added, or null when there is no
     * context to add (then the message goes as it is). The given map is never changed.
     */
    public static Map<String, Object> headersWithContext(final Map<String, Object> headers) {
        final ITraceInjector injector = Management.getTraceInjector();
        if (injector == null) {
            return null;
        }
        final Map<String, Object> context = new HashMap<String, Object>();
        injector.injectCurrentContext(context);
        if (context.isEmpty()) {
            return null;
        }
        final Map<String, Object> merged = headers == null ? new HashMap<String, Object>() : new HashMap<String, Object>(headers);
        merged.putAll(context);
        return merged;
    }

    /**
     * The result of the public no-argument method of the client's type {@code typeName} (a class or interface
     * the target is an instance of), or null when the target is null or the call fails.
     */
    public static Object call(final Object target, final String typeName, final String methodName) {
        if (target == null) {
            return null;
        }
        try {
            final Class<?> type = Class.forName(typeName, false, target.getClass().getClassLoader());
            return type.getMethod(methodName).invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }
}
