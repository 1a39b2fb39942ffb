/*
 * Decides which RabbitMQ Channel methods are traced and which advice handles each, and holds
 * helpers that the channel advice classes share. basicPublish with six arguments and basicGet
 * whose first parameter is a String get dedicated advice. Other public methods that declare
 * IOException or InterruptedException go to ChannelMethodAdvice, unless they are listener methods,
 * getters, setters or in the ignore list. classMatches fills that list when a Channel class is
 * found, before matches reads it.
 */
package com.valbevan.fusionreactor.agent.pointcuts.rabbitmq;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.rabbitmq.advice.channel.ChannelGetAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.rabbitmq.advice.channel.ChannelMethodAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.rabbitmq.advice.channel.ChannelPublishAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Modifier;
import java.mixins.fusionreactor.api.rabbitmq.RabbitChannel;
import java.util.Arrays;
import java.util.List;

public class RabbitChannelPointCut extends AbstractPointCut {

  /**
   * Names kept out of the generic branch; the three basic methods are listed so their other
   * overloads are not traced as ordinary channel calls, with basicConsume left to
   * RabbitChannelConsumePointCut.
   */
  private static List<String> IGNORED_METHOD_NAMES;

  @Override
  public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
      ClassLoader loader) {
    if (!className.startsWith("com/rabbitmq/client")) return false;
    boolean matches = PointCutUtil.implementsInterface(classReader,
        "com/rabbitmq/client/Channel", loader);
    // Built once on the first matching class, so matches can call contains without a null check.
    if (matches && IGNORED_METHOD_NAMES == null) {
      IGNORED_METHOD_NAMES = Arrays.asList(
          "processAsync", "open", "close", "abort",
          "basicGet", "basicPublish", "basicConsume"
      );
    }
    return matches;
  }

  @Override
  public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access,
      String name, String desc, String signature, String[] exceptions) {
    // A basicPublish with only three arguments fails the first clause and, being in the ignore
    // list, also fails the generic clause, so it is not instrumented.
    return ("basicPublish".equals(name) && PointCutUtil.getArgumentCount(desc) == 6) ||
        ("basicGet".equals(name) && desc.startsWith("(Ljava/lang/String;")) ||
        (Modifier.isPublic(access)
            && !name.endsWith("Listener")
            && !name.endsWith("Listeners")
            && !IGNORED_METHOD_NAMES.contains(name)
            && !PointCutUtil.methodIsGetter(name, desc)
            && !PointCutUtil.methodIsSetter(name, desc)
            && exceptions.length > 0
            && PointCutUtil.methodCanThrow(
            new String[] {
                "java/io/IOException", "java/lang/InterruptedException"
            }, exceptions)
        );
  }

  @Override
  public IAdvice getAdvice(Object[] args) {
    // Dispatches on the intercepted method's name; every other matched method gets the generic
    // advice.
    switch (PointCutUtil.getMethodName(args)) {
      case "basicPublish":
        return new ChannelPublishAdvice(args);
      case "basicGet":
        return new ChannelGetAdvice(args);
      default:
        return new ChannelMethodAdvice(args);
    }
  }

  public static String normalizeExchangeName(String exchange) {
    // Null and empty names both map to "<default>", so "" and null are reported the same.
    return exchange == null || exchange.isEmpty() ? "<default>" : exchange;
  }

  public static void setTransactionInfo(BaseTransaction transaction, RabbitChannel.FRRabbitChannel channelMixin,

      String methodName) {
    // The description is the method name followed by the channel's string form, for example
    // "queueDeclare " plus the channel text.
    transaction.setDescription(methodName + " " + channelMixin.toString());
    transaction.setPropertyUnsafe("host", channelMixin.$fr$getHost());
    transaction.setPropertyUnsafe("port", channelMixin.$fr$getPort());
    // The method name becomes the sub-flavour, which the advice classes compare with
    // "handleDelivery" when deciding recursion.
    transaction.setSubFlavour(methodName);
  }
}
