/*
 * Traces Kafka producer sends made through send(ProducerRecord, Callback, ...) on Java 8 and
 * later. The send method is rewritten by an argument-replacing adapter built for argument 1, and
 * swapArg wraps a callback in an FRProducerCallback instance whose constructor is loaded and
 * cached once per producer class loader. The advice acts only when the callback argument
 * implements IFRProducerCallback: start opens a PRODUCER span and transaction, describes it from
 * the record and hands the transaction and the caller's trace context to the callback. finish adds
 * the broker host, tracked headers and partition without closing the transaction, while error
 * records the exception and closes it.
 */
package com.valbevan.fusionreactor.agent.pointcuts.kafka;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.TransactionFactoryImpl;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.TracingAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.ArgumentReplacerAdapter;
import com.valbevan.fusionreactor.agent.classloader.TracingClassesClassLoader;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.toolkit.AccessExpirationMap;
import com.valbevan.fusionreactor.toolkit.JavaUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.kafka.IFRProducerCallback;
import java.mixins.fusionreactor.api.kafka.KafkaFuture;
import java.mixins.fusionreactor.api.kafka.KafkaProducer;
import java.mixins.fusionreactor.api.kafka.ProducerRecord;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class KafkaProducerPointCut extends AbstractPointCut {
    /**
     * Per-class-loader cache of the FRProducerCallback constructor, created the first time a
     * matching send method is seen.
     */
    private static AccessExpirationMap<ClassLoader, Constructor<?>> constructors;
    /**
     * Guards loading and caching so a loader's callback class is loaded and stored under the write
     * lock.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    @Override
    public boolean isActive() {
        // The pointcut is enabled only on Java 8 or later.
        return JavaUtils.isAtLeastJava8();
    }

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "org/apache/kafka/clients/producer/KafkaProducer".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // The descriptor prefix has no closing parenthesis, so overloads with further parameters
        // after ProducerRecord and Callback also match.
        boolean matches = Modifier.isPublic(access) && "send".equals(name) && desc.startsWith("(Lorg/apache/kafka/clients/producer/ProducerRecord;Lorg/apache/kafka/clients/producer/Callback;");
        if (matches && constructors == null) {
            constructors = AccessExpirationMap.create();
        }

        return matches;
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new TracingAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    Object callback = PointCutUtil.getMethodArgument(args, 1);
                    // Argument 1 is the callback; when it lacks the callback mixin, start does
                    // nothing more and no span or transaction is opened here.
                    if (!(callback instanceof IFRProducerCallback)) {
                        return;
                    }

                    Object span = super.start(args, null, false, false, "PRODUCER");
                    Object parentContext = null;
                    ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
                    if (tracesAPIWrapper != null) {
                        // The current context is read before the producer span is made current, so
                        // it is the caller's context rather than the new span's.
                        parentContext = tracesAPIWrapper.getCurrentContext();
                        if (span != null) {
                            // The scope opened here is closed by closeScope in finish or error.
                            this.setScope(tracesAPIWrapper.makeSpanCurrent(span));
                        }
                    }

                    BaseTransaction transaction = this.getTransaction();
                    if (transaction == null) {
                        return;
                    }

                    transaction.setSubFlavour("Producer");
                    transaction.setInternalProperty("__txn_hc_ignore", "Ignore me.");
                    Object record = PointCutUtil.getMethodArgument(args, 0);
                    String description;
                    if (record instanceof ProducerRecord.IProducerRecord) {
                        ProducerRecord.IProducerRecord recordMixin = (ProducerRecord.IProducerRecord)record;
                        // For example topic orders and key k1 give "Topic: orders, Key: k1"; a
                        // null key prints as "null".
                        description = "Topic: " + recordMixin.topic() + ", Key: " + recordMixin.key();
                        transaction.setDescription(description);
                        transaction.setInternalProperty("__txn_pivot_second", recordMixin.topic());
                        transaction.setInternalProperty("key", recordMixin.key());
                        // A record with a null value is flagged as a tombstone.
                        if (recordMixin.value() == null) {
                            transaction.setInternalProperty("tombstone", true);
                        }
                    } else {
                        // Without the record mixin, the description falls back to the record's
                        // toString, or the producer's when the record is null.
                        description = record == null ? PointCutUtil.getTarget(args).toString() : record.toString();
                        transaction.setDescription(description);
                    }

                    Object producer = PointCutUtil.getTarget(args);
                    if (producer instanceof KafkaProducer.IKafkaProducer) {
                        transaction.setInternalProperty("clientid", ((KafkaProducer.IKafkaProducer)producer).$fr$getClientId());
                    }

                    IFRProducerCallback callbackMixin = (IFRProducerCallback)callback;
                    // The callback is given the wrapped transaction and the caller's context so it
                    // holds both after send returns.
                    callbackMixin.setTransaction(new TransactionFactoryImpl.WrappedTransaction(transaction));
                    callbackMixin.setParentContext(parentContext);
                } catch (Throwable e) {
                }

            }

            @Override
            public void finish(Object[] args) {
                try {
                    // The scope is closed before any early return, so every path through finish
                    // closes it.
                    this.closeScope();
                    BaseTransaction transaction = this.getTransaction();
                    if (transaction == null) {
                        return;
                    }

                    Object producer = PointCutUtil.getTarget(args);
                    if (!(producer instanceof KafkaProducer.IKafkaProducer)) {
                        return;
                    }

                    // Host address and partition both need the returned future to carry the future
                    // mixin; otherwise nothing more is recorded.
                    Object future = PointCutUtil.getReturnedValue(args);
                    if (!(future instanceof KafkaFuture.IKafkaFuture)) {
                        return;
                    }

                    KafkaFuture.IKafkaFuture futureMixin = (KafkaFuture.IKafkaFuture)future;
                    String hostAddress = ((KafkaProducer.IKafkaProducer)producer).$fr$getHostAddress(futureMixin);
                    if (hostAddress != null) {
                        transaction.setInternalProperty("__txn_data_source", hostAddress);
                    }

                    Object record = PointCutUtil.getMethodArgument(args, 0);
                    if (!(record instanceof ProducerRecord.IProducerRecord)) {
                        // Without the record mixin, the partition is taken from the future alone.
                        transaction.setInternalProperty("partition", futureMixin.$fr$getPartition());
                        return;
                    }

                    ProducerRecord.IProducerRecord<?, ?> recordMixin = (ProducerRecord.IProducerRecord)record;
                    Map<String, List<String>> headersMap = recordMixin.$fr$getTrackedHeaders();
                    // Tracked headers are stored only when present and non-empty.
                    if (headersMap != null && !headersMap.isEmpty()) {
                        transaction.setProperty("headers", headersMap);
                    }

                    // An explicit partition on the record wins; for example a record with
                    // partition 2 reports 2 whatever the future holds, and only a null record
                    // partition falls back to the future.
                    if (recordMixin.partition() != null) {
                        transaction.setInternalProperty("partition", recordMixin.partition());
                    } else {
                        transaction.setInternalProperty("partition", futureMixin.$fr$getPartition());
                    }
                } catch (Throwable e) {
                }

            }

            @Override
            public void error(Object[] args) {
                // On the error path the span scope is closed, the exception attached when one is
                // present, and the transaction closed here.
                this.closeScope();
                BaseTransaction transaction = this.getTransaction();
                if (transaction == null) {
                    return;
                }

                Throwable throwable = PointCutUtil.getThrowable(args);
                if (throwable != null) {
                    transaction.setTrappedThrowable(throwable);
                }

                transaction.close();
            }

            @Override
            public String getFlavor(Object[] args) {
                return "Kafka";
            }
        };
    }

    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc) {
        // The adapter is built with this pointcut and argument index 1, the Callback position that
        // start reads.
        return new ArgumentReplacerAdapter(cn, Opcodes.ASM9, methodVisitor, className, access, name, desc, this, 1) {
        };
    }

    /**
     * Returns producerCallback wrapped by the FRProducerCallback constructor for the producer's
     * class loader, or producerCallback unchanged when the producer is null, its class has a null
     * (bootstrap) loader, or loading or construction fails; a null callback is still passed to the
     * constructor.
     */
    public static Object swapArg(Object kafkaProducer, Object producerCallback) {
        try {
            if (kafkaProducer == null) {
                return producerCallback;
            }

            ClassLoader classLoader = kafkaProducer.getClass().getClassLoader();
            if (classLoader == null) {
                return producerCallback;
            }

            // A cached constructor is used without locking; on a miss the map is checked again
            // under the write lock, so concurrent first calls for one loader load the class once.
            Constructor<?> frProducerCallbackConstructor = constructors.get(classLoader);
            if (frProducerCallbackConstructor == null) {
                try {
                    lock.writeLock().lock();
                    frProducerCallbackConstructor = constructors.get(classLoader);
                    if (frProducerCallbackConstructor == null) {
                        // A TracingClassesClassLoader over the producer's loader, given only the
                        // FRProducerCallback class name, loads that class, and its single-Object
                        // constructor is cached for the loader.
                        frProducerCallbackConstructor = (new TracingClassesClassLoader(classLoader, Collections.singletonList("com.valbevan.fusionreactor.tracingclasses.kafka.FRProducerCallback"))).loadClass("com.valbevan.fusionreactor.tracingclasses.kafka.FRProducerCallback").getConstructor(Object.class);
                        constructors.put(classLoader, frProducerCallbackConstructor);
                    }
                } finally {
                    lock.writeLock().unlock();
                }
            }

            if (frProducerCallbackConstructor != null) {
                producerCallback = frProducerCallbackConstructor.newInstance(producerCallback);
            }
        } catch (Throwable t) {
            // Failures are logged and the original callback is returned, so start later finds no
            // callback mixin and opens no transaction.
            PointCutUtil.logException("Error getting FRProducerCallback constructor.", t);
        }

        return producerCallback;
    }
}
