package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Woven into the client Metadata: the topics it holds metadata for, which up to kafka-clients 2.2 (one
 * Metadata for consumers and producers) are the topics a consumer uses.
 */
@ClassMatcher(value = {"org/apache/kafka/clients/Metadata"},
        interfaceType = KafkaMetadata.IKafkaMeta.class)
public abstract class KafkaMetadata {
    public interface IKafkaMeta {
        /** The topics, sorted; null when unknown. */
        Set<String> $fr$getTopics();
    }

    // Metadata's topic to expiry map (up to 2.2; ProducerMetadata has one from 2.3), under the lock that
    // guards it.
    @MixinMethod
    public synchronized Set<String> $fr$getTopics() {
        Object topics = MixinReflection.field(this, "topics");
        if (!(topics instanceof Map)) {
            return null;
        }
        Set<String> sorted = new TreeSet<String>();
        for (Object topic : ((Map<?, ?>) topics).keySet()) {
            sorted.add(String.valueOf(topic));
        }
        return sorted;
    }
}
