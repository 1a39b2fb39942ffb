package com.valbevan.fusionreactor.agent.tracing;

import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads and writes the trace headers of the carriers that instrumented libraries hand to the injector:
 * one {@link Carrier} per carrier type in {@link #CARRIERS}. A library part adds the carrier its mixins bring.
 */
public final class Carriers {

    /** The headers of one carrier type. */
    public interface Carrier {
        boolean accepts(Object carrier);

        Iterable<String> keys(Object carrier);

        String get(Object carrier, String key);

        void set(Object carrier, String key, String value);
    }

    public static final List<Carrier> CARRIERS = new CopyOnWriteArrayList<>();

    static {
        CARRIERS.add(new MapCarrier());
        CARRIERS.add(new JmsCarrier());
        CARRIERS.add(new ConsumerRecordCarrier());
        CARRIERS.add(new HttpClientCarriers.HttpClient4Request());
        CARRIERS.add(new HttpClientCarriers.HttpClient3Method());
        CARRIERS.add(new OkHttpRequestCarrier());
        CARRIERS.add(new ServletRequestCarrier());
    }

    static final TextMapGetter<Object> GETTER = new TextMapGetter<Object>() {
        @Override
        public Iterable<String> keys(Object carrier) {
            Carrier type = find(carrier);
            return type == null ? Collections.<String>emptyList() : type.keys(carrier);
        }

        @Override
        public String get(Object carrier, String key) {
            Carrier type = find(carrier);
            return type == null ? null : type.get(carrier, key);
        }
    };

    static final TextMapSetter<Object> SETTER = new TextMapSetter<Object>() {
        @Override
        public void set(Object carrier, String key, String value) {
            Carrier type = find(carrier);
            if (type != null) {
                type.set(carrier, key, value);
            }
        }
    };

    private Carriers() {
    }

    /** The carrier type of the object, or null when no carrier reads it. */
    static Carrier find(Object carrier) {
        if (carrier != null) {
            for (Carrier type : CARRIERS) {
                if (type.accepts(carrier)) {
                    return type;
                }
            }
        }
        return null;
    }

    /** A header map, such as the headers of a RabbitMQ message; byte[] values are read as UTF-8. */
    static class MapCarrier implements Carrier {
        @Override
        public boolean accepts(Object carrier) {
            return carrier instanceof Map;
        }

        @Override
        public Iterable<String> keys(Object carrier) {
            List<String> keys = new ArrayList<>();
            for (Object key : ((Map<?, ?>) carrier).keySet()) {
                keys.add(String.valueOf(key));
            }
            return keys;
        }

        @Override
        public String get(Object carrier, String key) {
            Object value = ((Map<?, ?>) carrier).get(key);
            if (value instanceof byte[]) {
                return new String((byte[]) value, StandardCharsets.UTF_8);
            }
            return value == null ? null : value.toString();
        }

        @Override
        @SuppressWarnings("unchecked")
        public void set(Object carrier, String key, String value) {
            ((Map<String, Object>) carrier).put(key, value);
        }
    }
}
