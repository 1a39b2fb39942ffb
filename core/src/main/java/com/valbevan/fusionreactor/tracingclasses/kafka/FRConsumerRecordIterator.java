/*
 * Wraps a Kafka consumer record iterator so each record returned by next() gets its own tracing
 * transaction, open until the caller next calls hasNext() or next(). Both calls first close the
 * transaction held in currentTransaction, so work done on a record between calls falls inside that
 * record's transaction. Parent poll transaction, trace context and tracked headers come from the
 * record when it implements the mixin interface. Errors while building the transaction are
 * swallowed, so iteration still returns each record.
 */
package com.valbevan.fusionreactor.tracingclasses.kafka;

import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.kafka.ConsumerRecord.IConsumerRecord;
import java.mixins.fusionreactor.api.kafka.KafkaMixinUtils;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.record.TimestampType;

public class FRConsumerRecordIterator<K,V>
		implements Iterator<ConsumerRecord<K, V>>

{
	private final Iterator<ConsumerRecord<K, V>> delegateIterator;
	private ITransaction currentTransaction;

	/**
	 * Returns the delegate itself when wrapping is off, so that iterator creates no transactions.
	 */
	public static <K, V> Iterator<ConsumerRecord<K, V>> wrap(Iterator<ConsumerRecord<K, V>> delegateIterator) {
		if (KafkaMixinUtils.wrappingEnabled()) {
			return new FRConsumerRecordIterator<>(delegateIterator);
		} else {
			return delegateIterator;
		}
	}


	public FRConsumerRecordIterator(Iterator<ConsumerRecord<K, V>> delegateIterator) {
		this.delegateIterator = delegateIterator;
	}


	@Override
	public boolean hasNext() {
		// This ends the last record's transaction when a loop checks hasNext() after handling it,
		// including the final check that ends the loop.
		closeTransaction();

		return delegateIterator.hasNext();
	}

	@Override
	public ConsumerRecord<K, V> next() {
		closeTransaction();

		// Fetched outside the try, so an exception from the delegate, such as at the end of
		// iteration, reaches the caller.
		final ConsumerRecord<K, V> record = delegateIterator.next();

		try {
			if (record != null && KafkaMixinUtils.wrappingEnabled()) {
				// Guard against records without a timestamp and against clock skew.
				long queueTime = -1;
				if (record.timestampType() != TimestampType.NO_TIMESTAMP_TYPE) {
					// Example: a record stamped 1500 ms ago gives 1500; one stamped in the future
					// gives 0, not a negative. The -1 start value means no timestamp and keeps
					// queue_time unset further down.
					queueTime = Math.max(0, System.currentTimeMillis() - record.timestamp());
				}

				ITransaction parentPollTransaction = null;
				Object parentTraceContext = null;
				Map<String, List<String>> headerMap = null;

				// Pick up any contexts passed via the record mixin
				if (record instanceof IConsumerRecord) {
					final IConsumerRecord recordMixin = (IConsumerRecord) record;
					parentPollTransaction = recordMixin.$fr$getParentTransaction();
					parentTraceContext = recordMixin.$fr$getParentTraceContext();
					headerMap = recordMixin.$fr$getTrackedHeaders();
				}

				// Extract the parent trace context if one was passed, then any context
				// propagated in the record headers.
				if (parentTraceContext != null) {
					Management.getTraceInjector().extract(parentTraceContext);
					Management.getTraceInjector().extractMessagingContext(record);
				}
				else {
					Management.getTraceInjector().extractMessagingContext(record);
				}


				currentTransaction = Management.getTransactionFactory().createTracingTransaction("Kafka", "Consumer", true, true);

				final ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
				if (tracesAPIWrapper != null) {
					tracesAPIWrapper.startSpan(currentTransaction, null, true, "CONSUMER");
				}

				// For topic orders and partition 3 this is orders-3, used in the description and
				// as the pivot; the key is appended only when non-null.
				final String topicPartition = record.topic() + '-' + record.partition();
				currentTransaction.setDescription("TopicPartition: " + topicPartition + (record.key() == null ? "" : ", RecordKey: " + record.key()));

				currentTransaction.setInternalProperty("__txn_ds_type", "framework");
				currentTransaction.setInternalProperty("__txn_pivot", topicPartition);
				if(record.value() == null) {
					currentTransaction.setInternalProperty("tombstone", true);
				}
				currentTransaction.setInternalProperty("key", record.key());
				currentTransaction.setInternalProperty("__txn_pivot_second", record.topic());
				currentTransaction.setInternalProperty("partition", record.partition());
				currentTransaction.setInternalProperty("offset", record.offset());
				currentTransaction.setInternalProperty("__txn_ds_type", "framework");

				if (parentPollTransaction != null) {
					parentPollTransaction.link(currentTransaction);
					// Copies data source and client id from the poll transaction so each record's
					// transaction carries them too.
					currentTransaction.setInternalProperty("__txn_data_source", parentPollTransaction.getInternalProperty("__txn_data_source"));
					currentTransaction.setInternalProperty("clientid", parentPollTransaction.getInternalProperty("clientid"));
				}

				if (queueTime != -1){
					currentTransaction.setInternalProperty("queue_time", queueTime);
				}

				currentTransaction.setInternalProperty("value_size", record.serializedValueSize());

				if(headerMap != null && !headerMap.isEmpty()) {
					currentTransaction.setProperty("headers", headerMap);
				}
			}
		}
		catch (Throwable t) {}


		return record;
	}

	@Override
	public void remove() {
		delegateIterator.remove();
	}


	private void closeTransaction() {
		try {
			if (currentTransaction != null) {
				currentTransaction.close();
				// Cleared only after close returns; if close throws, the field keeps the
				// transaction and the next call tries to close it again.
				currentTransaction = null;
			}
		}
		catch (Throwable t) {}
	}

}
