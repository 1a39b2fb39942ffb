/*
 * Moves tracking state from a consumed Kafka record onto the record that the Kafka Streams
 * source-node deserializer returns for it. The class and method filters pick the public
 * deserialize method that takes and returns a ConsumerRecord. The advice acts only at method exit,
 * when both the argument and the return value are available. The trace context and parent
 * transaction are handed over rather than shared, because the original record's copies are
 * cleared. Headers are copied only when the new record has none.
 */
package com.valbevan.fusionreactor.agent.pointcuts.kafka.streams;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.kafka.KafkaBundleActivator;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Modifier;
import java.mixins.fusionreactor.api.kafka.ConsumerRecord;

/**
 * This pointcut copies relevant information from the consumed Kafka record to the record created by a {@code
 * SourceNodeRecordDeserializer}. It does this when the
 * {@code SourceNodeRecordDeserializer::deserialize} method returns.
 *
 * @see KafkaBundleActivator#KAFKA_MIXIN_ENABLED
 */
public class SourceNodeRecordDeserializerPointCut extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		// Matching needs the global mixin flag, the Kafka mixin flag and the exact internal class
		// name, so turning either flag off disables this pointcut.
		return MixinUtils.MIXIN_ENABLED && KafkaBundleActivator.KAFKA_MIXIN_ENABLED && className.equals("org/apache/kafka/streams/processor/internals/SourceNodeRecordDeserializer");
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		// The descriptor is checked at its two ends only: the first parameter and the return type
		// must be ConsumerRecord, whatever parameters lie between them.
		return Modifier.isPublic(access) && "deserialize".equals(name) &&
				desc.startsWith("(Lorg/apache/kafka/clients/consumer/ConsumerRecord;") && desc.endsWith("Lorg/apache/kafka/clients/consumer/ConsumerRecord;");
	}

	@Override
	public IAdvice getAdvice(Object[] args) {
		return new AbstractAdvice(args) {
			@Override
			public void finish(Object[] args) {
				try {
					Object record = PointCutUtil.getReturnedValue(args);
					// A returned value without the mixin, such as null, has nowhere to hold the
					// context, so nothing is moved.
					if (!(record instanceof ConsumerRecord.IConsumerRecord)) {
						return;
					}

					Object originalRecord = PointCutUtil.getMethodArgument(args, 0);
					if (originalRecord instanceof ConsumerRecord.IConsumerRecord) {
						ConsumerRecord.IConsumerRecord<?, ?> originalRecordMixin = (ConsumerRecord.IConsumerRecord<?, ?>) originalRecord;
						ConsumerRecord.IConsumerRecord<?, ?> returnedRecord = (ConsumerRecord.IConsumerRecord<?, ?>) record;

						// effectively transfer trace context and parent transaction to the new record
						returnedRecord.$fr$setParentTraceContext(originalRecordMixin.$fr$getParentTraceContext());
						// Clearing the original after each copy leaves exactly one record holding
						// the trace context and the parent transaction.
						originalRecordMixin.$fr$setParentTraceContext(null);
						returnedRecord.$fr$setParentTransaction(originalRecordMixin.$fr$getParentTransaction());
						originalRecordMixin.$fr$setParentTransaction(null);

						// Headers already on the returned record win; the original's headers are
						// copied only when the returned record reports none.
						if (!returnedRecord.$fr$hasHeaders()) {
							originalRecordMixin.$fr$copyHeaders(returnedRecord);
						}
					}
				} catch (Throwable ignored) {
				}
			}
		};
	}

}
