/*
 * Traces RabbitMQ basicConsume calls on client classes that implement Channel, using
 * ChannelConsumeAdvice, and on Java 8 and later also replaces the call's Consumer argument with a
 * wrapper. The wrapper class is loaded through a TracingClassesClassLoader whose parent is the
 * consumer's own class loader. Its Object-taking constructor is cached per loader in a static map
 * shared by all instrumented channels. swapArg reads that map without a null check, so it relies
 * on matches having created the map first. Any failure while wrapping leaves the original consumer
 * in place.
 */
package com.valbevan.fusionreactor.agent.pointcuts.rabbitmq;

import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.ArgumentReplacerAdapter;
import com.valbevan.fusionreactor.agent.classloader.TracingClassesClassLoader;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.rabbitmq.advice.channel.ChannelConsumeAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.toolkit.AccessExpirationMap;
import com.valbevan.fusionreactor.toolkit.JavaUtils;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RabbitChannelConsumePointCut extends AbstractPointCut {

  /**
   * Wrapper constructors keyed by the class loader of the consumer being wrapped, so each loader
   * gets its own wrapper class; stays null until the first basicConsume method matches.
   */
  private static AccessExpirationMap<ClassLoader, Constructor<?>> tracingConsumerConstructors;
  /**
   * Only the write lock is taken, to serialise building a new tracing loader so two threads that
   * miss on the same loader do not both create one.
   */
  private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  @Override
  public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
      ClassLoader loader) {
    // Cheap name prefix test before the more costly interface lookup.
    if (!className.startsWith("com/rabbitmq/client")) return false;
    return PointCutUtil.implementsInterface(classReader,

        "com/rabbitmq/client/Channel", loader);
  }

  @Override
  public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access,
      String name, String desc, String signature, String[] exceptions) {
    // Only the long overload qualifies; a two-argument basicConsume(String, Consumer) fails the
    // seven-argument check and is left uninstrumented.
    boolean matches = "basicConsume".equals(name) && hasBasicConsumeArguments(desc);
    if (matches && tracingConsumerConstructors == null) {
      tracingConsumerConstructors = AccessExpirationMap.create();
    }
    return matches;
  }

  @Override
  public IAdvice getAdvice(Object[] args) {
    return new ChannelConsumeAdvice(args);
  }

  @Override
  public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name,
      String desc) {
    if (!JavaUtils.isAtLeastJava8()) { // before java 8 use the default adapter, without argument swapping
      return super.getAdapter(cn, methodVisitor, className, access, name, desc);
    }

    // 6 picks the seventh argument, the Consumer, as the one the adapter replaces.
    return new ArgumentReplacerAdapter(cn, Opcodes.ASM9, methodVisitor, className, access, name, desc, this,
        6
    ) {

    };
  }

  /**
   * Returns either a new wrapper around the consumer or the consumer itself, never null unless the
   * input was null.
   */
  public static Object swapArg(Object rabbitChannel, Object consumer) {
    try {
      if (consumer == null) return consumer;
      ClassLoader classLoader = consumer.getClass().getClassLoader();
      if (classLoader == null || classLoader instanceof TracingClassesClassLoader)
        return consumer; //bootstrap && avoid recursion
      // Lock-free lookup on the common path where the loader has already been seen.
      Constructor<?> frConsumerConstructor = tracingConsumerConstructors.get(classLoader);
      if (frConsumerConstructor == null) {
        try {
          lock.writeLock().lock();
          // Checked again under the lock because another thread may have stored the constructor
          // between the first lookup and acquiring the lock.
          frConsumerConstructor = tracingConsumerConstructors.get(classLoader);
          if (frConsumerConstructor == null) {
            // Both listed class names are given to the tracing loader; the wrapper class is then
            // loaded from it and its constructor taking a single Object is kept.
            frConsumerConstructor = new TracingClassesClassLoader(classLoader,
                Arrays.asList(
                    "com.valbevan.fusionreactor.tracingclasses.rabbitmq.FRRabbitMQConsumer",
                    "java.mixins.fusionreactor.api.rabbitmq.IFRRabbitMQConsumer"
                )
            ).loadClass("com.valbevan.fusionreactor.tracingclasses.rabbitmq.FRRabbitMQConsumer")
                .getConstructor(Object.class);
            tracingConsumerConstructors.put(classLoader, frConsumerConstructor);
          }
        } finally {
          lock.writeLock().unlock();
        }
      }
      if (frConsumerConstructor != null) {
        consumer = frConsumerConstructor.newInstance(consumer);
      }
    } catch (Throwable t) {
      // Any failure in loading, reflection or construction is logged and the unwrapped consumer is
      // returned, so the consume call still proceeds.
      PointCutUtil.logException("Error getting FRRabbitMQConsumer constructor.", t);
    }
    return consumer;
  }

  private static boolean hasBasicConsumeArguments(String desc) {
    Type[] argumentTypes = Type.getArgumentTypes(desc);
    // Only the first and seventh parameter types are checked; the five in between are not
    // inspected.
    if (argumentTypes.length < 7) return false;
    //basicConsume(String queue, boolean autoAck, String consumerTag, boolean noLocal, boolean exclusive, Map arguments, Consumer callback)
    return argumentTypes[0].getInternalName().equals("java/lang/String") &&
        argumentTypes[6].getInternalName().equals("com/rabbitmq/client/Consumer");
  }
}
