package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Woven into the Kafka producer: its client id, and the broker that leads the partition a send went to.
 */
@ClassMatcher(value = {"org/apache/kafka/clients/producer/KafkaProducer"},
        interfaceType = KafkaProducer.IKafkaProducer.class)
public abstract class KafkaProducer {
    public interface IKafkaProducer {
        Object $fr$getClientId();

        String $fr$getHostAddress(KafkaFuture.IKafkaFuture future);
    }

    // The producer's own field (private final String in every version), read in place; never copied.
    private String clientId;

    @MixinMethod
    public Object $fr$getClientId() {
        return clientId;
    }

    // "host:port" of the partition's leader in the producer's metadata (Metadata up to 2.2, ProducerMetadata
    // from 2.3), or null while it is unknown.
    @MixinMethod
    public String $fr$getHostAddress(KafkaFuture.IKafkaFuture future) {
        if (future == null) {
            return null;
        }
        Object cluster = KafkaMixinUtils.invoke(MixinReflection.field(this, "metadata"), "fetch");
        return KafkaMixinUtils.hostAndPort(KafkaMixinUtils.invoke(cluster, "leaderFor", future.$fr$getTopicPartition()));
    }
}
