package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.List;
import java.util.Map;

/**
 * Woven into the record a producer sends. The first four methods of the interface are the record's own.
 */
@ClassMatcher(value = {"org/apache/kafka/clients/producer/ProducerRecord"},
        interfaceType = ProducerRecord.IProducerRecord.class)
public abstract class ProducerRecord {
    public interface IProducerRecord<K, V> {
        String topic();

        Integer partition();

        K key();

        V value();

        /** The record's headers, name to values. */
        Map<String, List<String>> $fr$getTrackedHeaders();
    }

    @MixinMethod
    public Map<String, List<String>> $fr$getTrackedHeaders() {
        return KafkaMixinUtils.trackedHeaders(MixinReflection.field(this, "headers"));
    }
}
