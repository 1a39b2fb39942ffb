package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Woven into the Kafka consumer up to 3.6, which holds these fields itself (from 3.7 they sit behind a
 * delegate and these accessors answer null).
 */
@ClassMatcher(value = {"org/apache/kafka/clients/consumer/KafkaConsumer"},
        interfaceType = KafkaConsumer.IKafkaConsumer.class)
public abstract class KafkaConsumer {
    public interface IKafkaConsumer {
        Object $fr$getClientId();

        String $fr$getGroupId();

        /** "host:port" of the group coordinator, or null. */
        String $fr$getCoordinatorNode();

        /** The consumer's Metadata (up to 2.2) or ConsumerMetadata (from 2.3). */
        Object $fr$getMetadata();

        /** The assigned partitions as "topic-partition", sorted. */
        Object $fr$getAssignment();
    }

    @MixinMethod
    public Object $fr$getClientId() {
        return MixinReflection.field(this, "clientId");
    }

    // The consumer's groupId (an Optional from 2.2); before that only the coordinator has it.
    @MixinMethod
    public String $fr$getGroupId() {
        Object groupId = MixinReflection.field(this, "groupId");
        if (groupId == null) {
            groupId = MixinReflection.field(MixinReflection.field(this, "coordinator"), "groupId");
        }
        if (groupId instanceof Optional) {
            groupId = ((Optional<?>) groupId).orElse(null);
        }
        return groupId == null ? null : groupId.toString();
    }

    @MixinMethod
    public String $fr$getCoordinatorNode() {
        return KafkaMixinUtils.hostAndPort(MixinReflection.field(MixinReflection.field(this, "coordinator"), "coordinator"));
    }

    @MixinMethod
    public Object $fr$getMetadata() {
        return MixinReflection.field(this, "metadata");
    }

    @MixinMethod
    public Object $fr$getAssignment() {
        Object assigned = KafkaMixinUtils.invoke(MixinReflection.field(this, "subscriptions"), "assignedPartitions");
        if (!(assigned instanceof Set)) {
            return null;
        }
        Set<String> assignment = new TreeSet<String>();
        for (Object topicPartition : (Set<?>) assigned) {
            assignment.add(String.valueOf(topicPartition));
        }
        return assignment;
    }
}
