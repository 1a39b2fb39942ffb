package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Woven into what a poll returns: the record count per topic, and an iterator that gives each record a
 * transaction of its own (FRConsumerRecordIterator).
 */
@ClassMatcher(value = {"org/apache/kafka/clients/consumer/ConsumerRecords"},
        interfaceType = ConsumerRecords.IConsumerRecords.class)
public abstract class ConsumerRecords {
    public interface IConsumerRecords {
        /** Topic to record count, by topic name. */
        Map<String, Integer> $fr$getRecords();
    }

    // The class's own field: TopicPartition to its records (0.11 to 4.x), read in place; never copied.
    private Map<Object, List<Object>> records;

    @MixinMethod
    public Map<String, Integer> $fr$getRecords() {
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (List<Object> partitionRecords : records.values()) {
            if (!partitionRecords.isEmpty() && partitionRecords.get(0) instanceof ConsumerRecord.IConsumerRecord) {
                String topic = ((ConsumerRecord.IConsumerRecord<?, ?>) partitionRecords.get(0)).topic();
                Integer count = counts.get(topic);
                counts.put(topic, (count == null ? 0 : count) + partitionRecords.size());
            }
        }
        return counts;
    }

    @MethodReplacer
    public Iterator<Object> iterator() {
        return KafkaMixinUtils.wrapIterator(this, $fr$iterator());
    }

    public Iterator<Object> $fr$iterator() {
        return null;
    }
}
