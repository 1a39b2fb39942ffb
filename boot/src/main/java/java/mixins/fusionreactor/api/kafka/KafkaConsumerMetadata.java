package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Set;
import java.util.TreeSet;

/**
 * Woven into a consumer's metadata from kafka-clients 2.3 on (ConsumerMetadata): the topics the consumer
 * subscribed to. {@link KafkaMetadata} is the same for the Metadata of older clients.
 */
@ClassMatcher(value = {"org/apache/kafka/clients/consumer/internals/ConsumerMetadata"},
        interfaceType = KafkaConsumerMetadata.IFRKafkaConsumerMetadata.class)
public abstract class KafkaConsumerMetadata {
    public interface IFRKafkaConsumerMetadata {
        /** The topics, sorted; null when unknown. */
        Set<String> $fr$getTopics();
    }

    // SubscriptionState.subscription() of the metadata's subscription.
    @MixinMethod
    public Set<String> $fr$getTopics() {
        Object topics = KafkaMixinUtils.invoke(MixinReflection.field(this, "subscription"), "subscription");
        if (!(topics instanceof Set)) {
            return null;
        }
        Set<String> sorted = new TreeSet<String>();
        for (Object topic : (Set<?>) topics) {
            sorted.add(String.valueOf(topic));
        }
        return sorted;
    }
}
