/*
 * Traces six-argument basicPublish as a RabbitMQ PRODUCER transaction. It records channel details,
 * the exchange, the routing key, the body size, the command name and, when set, the delivery mode
 * from the message properties. Arguments are read by position: 0 exchange, 1 routing key, 4
 * properties, 5 body. Errors are swallowed so publishing goes ahead.
 */
package com.valbevan.fusionreactor.agent.pointcuts.rabbitmq.advice.channel;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TracingAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.rabbitmq.RabbitChannelPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;

import java.mixins.fusionreactor.api.rabbitmq.RabbitBasicProperties;
import java.mixins.fusionreactor.api.rabbitmq.RabbitChannel;

public class ChannelPublishAdvice extends TracingAdvice {

  public ChannelPublishAdvice(Object[] args) {
    super(args);
  }

  @Override
  public void start(Object[] args) {
    try {
      // Kind "PRODUCER" here, unlike the "CLIENT" kind used by the other channel advice.
      super.start(args, null, true, true, "PRODUCER");
      BaseTransaction transaction = getTransaction();
      if (transaction == null) return;
      Object target = PointCutUtil.getTarget(args);
      if (target instanceof RabbitChannel.FRRabbitChannel)
        RabbitChannelPointCut.setTransactionInfo(transaction, (RabbitChannel.FRRabbitChannel) target,
            PointCutUtil.getMethodName(args));
      // The first argument is the exchange; null or "" is recorded as "<default>".
      transaction.setPropertyUnsafe("exchange",
          RabbitChannelPointCut.normalizeExchangeName((String) PointCutUtil.getMethodArgument(args, 0)));
      String routingKey = (String) PointCutUtil.getMethodArgument(args, 1);
      // Null or empty routing keys are left out rather than stored as blanks.
      if (routingKey != null && !routingKey.isEmpty()) {
        transaction.setPropertyUnsafe("routing-key", routingKey);
      }
      byte[] body = (byte[]) PointCutUtil.getMethodArgument(args, 5);
      if (body != null) {
        // Stored as a long byte count; a 12-byte body gives 12.
        transaction.setPropertyUnsafe("payload-size-bytes", (long) body.length);
      }
      transaction.setProperty("command", "basic.publish");
      Object props = PointCutUtil.getMethodArgument(args, 4);
      // Returning here skips only the delivery mode, since every other property is already set.
      if (!(props instanceof RabbitBasicProperties.FRRabbitBasicProperties)) return;
      RabbitBasicProperties.FRRabbitBasicProperties propsMixin = (RabbitBasicProperties.FRRabbitBasicProperties) props;

      // Null means the properties leave delivery mode unset, so nothing is recorded.
      if (propsMixin.getDeliveryMode() != null) {
        transaction.setPropertyUnsafe("delivery-mode", propsMixin.getDeliveryMode().longValue());
      }
    } catch (Throwable ignored) {
    }
  }

  @Override
  public String getFlavor(Object[] args) {
    return "RabbitMQ";
  }

  @Override
  public boolean canBeARecursiveSubTransaction() {
    return false;
  }

  @Override
  protected boolean wouldNotBeARecursiveTransaction(BaseTransaction activeTransaction, String flavor) {
    //a channel call made while handling a delivery is not treated as recursive
    return super.wouldNotBeARecursiveTransaction(activeTransaction, flavor) ||
        activeTransaction.getSubFlavour().equals("handleDelivery");
  }
}
