package com.valbevan.fusionreactor.agent.tracing;

import java.mixins.fusionreactor.api.kafka.ConsumerRecord;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The headers of a Kafka consumer record, read through its mixin: the last value of a header is its value.
 * Records are only read; nothing is written into them.
 */
class ConsumerRecordCarrier implements Carriers.Carrier {
    @Override
    public boolean accepts(Object carrier) {
        return carrier instanceof ConsumerRecord.IConsumerRecord;
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        Map<String, List<String>> headers = ((ConsumerRecord.IConsumerRecord<?, ?>) carrier).$fr$getTrackedHeaders();
        return headers == null ? Collections.<String>emptyList() : headers.keySet();
    }

    @Override
    public String get(Object carrier, String key) {
        Map<String, List<String>> headers = ((ConsumerRecord.IConsumerRecord<?, ?>) carrier).$fr$getTrackedHeaders();
        List<String> values = headers == null ? null : headers.get(key);
        return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
    }

    @Override
    public void set(Object carrier, String key, String value) {
    }
}
