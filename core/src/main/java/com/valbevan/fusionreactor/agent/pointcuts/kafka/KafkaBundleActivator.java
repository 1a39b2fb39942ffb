/*
 * Instruments the public poll methods of the Kafka consumer so that each poll returning a
 * non-empty result is reported as a synthetic "Kafka"/"ConsumerPoll" transaction, timed from poll
 * entry to the point it is built. The advice captures wall-clock and nanosecond start times in
 * start, and both finish and error pass them to end. end reads the mixin's map from
 * $fr$getRecords, creates the transaction, fills it from the consumer via updateFromTarget,
 * optionally starts a receive span, and stamps the transaction and span context onto each returned
 * record. Mixin interception is switched off around each read of mixin state and restored
 * afterwards, and a created transaction is closed in end's finally block.
 */
package com.valbevan.fusionreactor.agent.pointcuts.kafka;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.KafkaPluginStarter;

import java.lang.reflect.Modifier;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.kafka.ConsumerRecord;
import java.mixins.fusionreactor.api.kafka.ConsumerRecords;
import java.mixins.fusionreactor.api.kafka.KafkaConsumer;
import java.mixins.fusionreactor.api.kafka.KafkaConsumerMetadata;
import java.mixins.fusionreactor.api.kafka.KafkaMetadata;
import java.mixins.fusionreactor.api.kafka.KafkaMixinUtils;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Point cut to track Kafka Consumer Polls.
 */
public class KafkaBundleActivator extends AbstractPointCut {
    /**
     * Read once at class initialisation from the fr.mixin.kafka system property; an absent
     * property counts as true, and any value other than a case-insensitive "true" disables the
     * consumer mixin.
     */
    public static final boolean KAFKA_MIXIN_ENABLED = Boolean.parseBoolean(System.getProperty("fr.mixin.kafka", "true"));

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        if ("org/apache/kafka/clients/consumer/KafkaConsumer".equals(className)) {
            // The plugin starter is invoked whenever the consumer class is offered, even when the
            // flags below make this method return false.
            KafkaPluginStarter.start();
            return MixinUtils.MIXIN_ENABLED && KAFKA_MIXIN_ENABLED;
        } else {
            return false;
        }
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Accepts both poll overloads, poll(long) with descriptor prefix (J) and poll(Duration),
        // and only when the return type is ConsumerRecords; non-public variants are skipped.
        return name.equals("poll")
                && Modifier.isPublic(access)
                && (desc.startsWith("(J)") || desc.startsWith("(Ljava/time/Duration;)"))
                && desc.endsWith("Lorg/apache/kafka/clients/consumer/ConsumerRecords;");
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            // Boxed start times stay null if start never ran or failed inside its try, and are
            // passed to end unchanged.
            private Long startTimeEpochMillis;
            private Long startNanos;

            @Override
            public void start(Object[] args) {
                try {
                    startTimeEpochMillis = System.currentTimeMillis();
                    startNanos = System.nanoTime();
                } catch (Throwable t) {
                    FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error processing Kafka poll.", t);
                }

            }

            @Override
            public void finish(Object[] args) {
                KafkaBundleActivator.end(args, this.startTimeEpochMillis, this.startNanos, null);
            }

            @Override
            public void error(Object[] args) {
                KafkaBundleActivator.end(args, this.startTimeEpochMillis, this.startNanos, PointCutUtil.getThrowable(args));
            }
        };
    }

    /**
     * Builds, describes and closes the poll transaction; t is the exception thrown by poll on the
     * error path and null on the normal path. Exceptions raised in the body are logged at FINEST
     * and swallowed.
     */
    private static void end(Object[] args, Long startTimeEpochMillis, Long startNanos, Throwable t) {
        ITransaction consumerPollTransaction = null;

        try {
            Object returnedRecords = PointCutUtil.getReturnedValue(args);
            // A null return or any value lacking the records mixin produces no transaction.
            if (!(returnedRecords instanceof ConsumerRecords.IConsumerRecords)) {
                return;
            }

            // The previous interception setting is restored in finally, so it is put back even on
            // the empty-map early return below.
            boolean previousValue = KafkaMixinUtils.setEnabled(false);
            ConsumerRecords.IConsumerRecords recordsMixin = (ConsumerRecords.IConsumerRecords)returnedRecords;

            Map<String, Integer> map;
            try {
                map = recordsMixin.$fr$getRecords();
                // An empty map returns before any transaction exists, so nothing is created or
                // closed for such a poll.
                if (map.isEmpty()) {
                    return;
                }
            } finally {
                KafkaMixinUtils.setEnabled(previousValue);
            }

            ITransactionFactory transactionFactory = Management.getTransactionFactory();
            if (transactionFactory == null) {
                return;
            }

            // Start times come from the advice and end times are taken now, so the transaction
            // runs from poll entry to this point.
            consumerPollTransaction = transactionFactory.createSyntheticTracingTransaction("Kafka", "ConsumerPoll", true, startTimeEpochMillis, System.currentTimeMillis(), startNanos, System.nanoTime());
            consumerPollTransaction.setInternalProperty("__txn_hc_ignore", "Ignore me.");
            Object target = PointCutUtil.getTarget(args);
            // Consumer details are filled only when the target carries the consumer mixin;
            // otherwise the description keeps whatever the factory assigned.
            if (target instanceof KafkaConsumer.IKafkaConsumer) {
                KafkaConsumer.IKafkaConsumer kafkaConsumer = (KafkaConsumer.IKafkaConsumer)target;
                updateFromTarget(kafkaConsumer, (BaseTransaction)consumerPollTransaction.unwrap());
                consumerPollTransaction.setInternalProperty("__txn_pivot", kafkaConsumer.$fr$getAssignment());
                consumerPollTransaction.setInternalProperty("clientid", kafkaConsumer.$fr$getClientId());
            }

            // Each entry is appended as "key: value "; for example entries a=3 and b=1 with topics
            // [orders] give "a: 3 b: 1 , Topics: [orders]", in the map's iteration order.
            StringBuilder stringBuilder = new StringBuilder();
            Iterator<Map.Entry<String, Integer>> entryIterator = map.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Map.Entry<String, Integer> entry = entryIterator.next();
                String key = entry.getKey();
                Integer value = entry.getValue();
                stringBuilder.append(key).append(": ").append(value).append(" ");
            }

            // The description read here is the topic list set by updateFromTarget, or "[Unknown]"
            // when the consumer had no recognised metadata.
            stringBuilder.append(", Topics: ").append(consumerPollTransaction.getDescription());
            consumerPollTransaction.setDescription(stringBuilder.toString());
            Object consumerPollTraceContext = null;
            // The context is captured right after the span starts so records can carry it; it
            // stays null when receive spans are off or no trace API is available.
            if (KafkaMixinUtils.RECEIVE_SPAN_ENABLED) {
                ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
                if (tracesAPIWrapper != null) {
                    tracesAPIWrapper.startSpan(consumerPollTransaction, null, true, null);
                    consumerPollTraceContext = tracesAPIWrapper.getCurrentContext();
                }
            }

            // Interception is suppressed again while the records are iterated and stamped, and
            // restored in finally.
            previousValue = KafkaMixinUtils.setEnabled(false);

            try {
                Iterator recordIterator = ((Iterable)returnedRecords).iterator();

                while(recordIterator.hasNext()) {
                    ConsumerRecord.IConsumerRecord record = (ConsumerRecord.IConsumerRecord)recordIterator.next();
                    record.$fr$setParentTransaction(consumerPollTransaction);
                    record.$fr$setParentTraceContext(consumerPollTraceContext);
                }
            } finally {
                KafkaMixinUtils.setEnabled(previousValue);
            }
        } catch (Throwable e) {
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error processing Kafka poll.", e);
            return;
        } finally {
            // Runs on every exit after creation, including the return from the catch, so a created
            // transaction is always closed, with the poll's exception attached when there was one.
            if (consumerPollTransaction != null) {
                if (t != null) {
                    consumerPollTransaction.setTrappedThrowable(t);
                }

                consumerPollTransaction.closeAndRespectSyntheticTimings();
            }

        }

    }

    /**
     * Copies group id, coordinator node and topics from the consumer onto the transaction; a null
     * target leaves the transaction untouched.
     */
    private static void updateFromTarget(KafkaConsumer.IKafkaConsumer target, BaseTransaction transaction) throws BaseTransaction.PathException {
        if (target != null) {
            String groupId = target.$fr$getGroupId();
            transaction.setProperty("groupdid", groupId);
            String node = target.$fr$getCoordinatorNode();
            transaction.setProperty("node", node);
            Object kafkaMeta = target.$fr$getMetadata();
            Set<String> topics = null;
            String txnDesc = "[Unknown]";
            // Topics come from whichever of the two metadata mixin types the consumer's metadata
            // implements; with neither, topics stay null and the description stays "[Unknown]".
            if (kafkaMeta instanceof KafkaConsumerMetadata.IFRKafkaConsumerMetadata) {
                topics = ((KafkaConsumerMetadata.IFRKafkaConsumerMetadata)kafkaMeta).$fr$getTopics();
            } else if (kafkaMeta instanceof KafkaMetadata.IKafkaMeta) {
                topics = ((KafkaMetadata.IKafkaMeta)kafkaMeta).$fr$getTopics();
            }

            if (topics != null) {
                // A set holding orders and audit becomes "[orders, audit]", in the set's iteration
                // order.
                txnDesc = Arrays.toString(topics.toArray(new String[0]));
            }

            transaction.setDescription(txnDesc);
            transaction.setInternalProperty("__txn_data_source", node);
            // The second pivot holds the Set itself when topics are known and the "[Unknown]"
            // string otherwise, so readers of this property see two value types.
            if (topics == null) {
                transaction.setInternalProperty("__txn_pivot_second", txnDesc);
            } else {
                transaction.setInternalProperty("__txn_pivot_second", topics);
            }

            transaction.setInternalProperty("__txn_ds_type", "framework");
        }

    }
}
