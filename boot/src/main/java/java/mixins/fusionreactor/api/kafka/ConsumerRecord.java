package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.api.MixinReflection;
import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.List;
import java.util.Map;

/**
 * Woven into each record a consumer returns: it carries the transaction and trace context of the poll that
 * returned it, for the transaction of its own that iterating the records opens. The first three methods of
 * the interface are the record's own.
 */
@ClassMatcher(value = {"org/apache/kafka/clients/consumer/ConsumerRecord"},
        interfaceType = ConsumerRecord.IConsumerRecord.class)
public abstract class ConsumerRecord {
    public interface IConsumerRecord<K, V> {
        String topic();

        K key();

        V value();

        void $fr$setParentTransaction(ITransaction transaction);

        ITransaction $fr$getParentTransaction();

        void $fr$setParentTraceContext(Object traceContext);

        Object $fr$getParentTraceContext();

        /** The record's headers, name to values. */
        Map<String, List<String>> $fr$getTrackedHeaders();

        boolean $fr$hasHeaders();

        /** Adds this record's headers to the other record's. */
        void $fr$copyHeaders(IConsumerRecord<?, ?> to);
    }

    // Null until the poll that returned the record sets them.
    @FieldMixin
    private ITransaction $fr$parentTransaction;

    @FieldMixin
    private Object $fr$parentTraceContext;

    @MixinMethod
    public void $fr$setParentTransaction(ITransaction transaction) {
        this.$fr$parentTransaction = transaction;
    }

    @MixinMethod
    public ITransaction $fr$getParentTransaction() {
        return $fr$parentTransaction;
    }

    @MixinMethod
    public void $fr$setParentTraceContext(Object traceContext) {
        this.$fr$parentTraceContext = traceContext;
    }

    @MixinMethod
    public Object $fr$getParentTraceContext() {
        return $fr$parentTraceContext;
    }

    @MixinMethod
    public Map<String, List<String>> $fr$getTrackedHeaders() {
        return KafkaMixinUtils.trackedHeaders(MixinReflection.field(this, "headers"));
    }

    @MixinMethod
    public boolean $fr$hasHeaders() {
        Object headers = MixinReflection.field(this, "headers");
        return headers instanceof Iterable && ((Iterable<?>) headers).iterator().hasNext();
    }

    // Headers.add(Header) on the other record's headers, which fails when they are read-only.
    @MixinMethod
    public void $fr$copyHeaders(IConsumerRecord<?, ?> to) {
        Object headers = MixinReflection.field(this, "headers");
        Object target = MixinReflection.field(to, "headers");
        if (headers instanceof Iterable && target != null) {
            for (Object header : (Iterable<?>) headers) {
                KafkaMixinUtils.invoke(target, "add", header);
            }
        }
    }
}
