package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Woven into the future a successful send returns (FutureRecordMetadata, not the admin client's
 * KafkaFuture): the topic partition the record was appended to.
 */
@ClassMatcher(value = {"org/apache/kafka/clients/producer/internals/FutureRecordMetadata"},
        interfaceType = KafkaFuture.IKafkaFuture.class)
public abstract class KafkaFuture {
    public interface IKafkaFuture {
        /** The partition (an Integer), or null. */
        Object $fr$getPartition();

        /** The TopicPartition, or null. */
        Object $fr$getTopicPartition();
    }

    @MixinMethod
    public Object $fr$getPartition() {
        return KafkaMixinUtils.invoke($fr$getTopicPartition(), "partition");
    }

    // The future's ProduceRequestResult holds the partition from the start.
    @MixinMethod
    public Object $fr$getTopicPartition() {
        return KafkaMixinUtils.invoke(MixinReflection.field(this, "result"), "topicPartition");
    }
}
