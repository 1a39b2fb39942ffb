/*
 * Traces the seven-argument basicConsume as a RabbitMQ CLIENT transaction labelled with the
 * channel's description, host, port and method name. When the seventh argument is already the
 * wrapping consumer, the queue name from the first argument is handed to it. Errors are swallowed
 * so the consume call goes ahead.
 */
package com.valbevan.fusionreactor.agent.pointcuts.rabbitmq.advice.channel;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TracingAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.rabbitmq.RabbitChannelPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;

import java.mixins.fusionreactor.api.rabbitmq.IFRRabbitMQConsumer;
import java.mixins.fusionreactor.api.rabbitmq.RabbitChannel;

public class ChannelConsumeAdvice extends TracingAdvice {

  public ChannelConsumeAdvice(Object[] args) {
    super(args);
  }

  @Override
  public void start(Object[] args) {
    try {
      // Starts the transaction with kind "CLIENT"; getTransaction may still return null
      // afterwards, which is checked next.
      super.start(args, null, true, true, "CLIENT");
      BaseTransaction transaction = getTransaction();
      if (transaction != null) {
        Object target = PointCutUtil.getTarget(args);
        if (target instanceof RabbitChannel.FRRabbitChannel)
          RabbitChannelPointCut.setTransactionInfo(transaction, (RabbitChannel.FRRabbitChannel) target,
              PointCutUtil.getMethodName(args));
      }
      // The consumer is an IFRRabbitMQConsumer only when it was wrapped earlier; otherwise no
      // queue is passed on.
      Object consumer = PointCutUtil.getMethodArgument(args, 6);
      if (consumer instanceof IFRRabbitMQConsumer) {
        ((IFRRabbitMQConsumer) consumer).setQueue((String) PointCutUtil.getMethodArgument(args, 0));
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
    // Declines to be a recursive sub-transaction.
    return false;
  }

  /**
   * The extra case applies only when the active transaction's sub-flavour is exactly
   * "handleDelivery".
   */
  @Override
  protected boolean wouldNotBeARecursiveTransaction(BaseTransaction activeTransaction, String flavor) {
    //a channel call made while handling a delivery is not treated as recursive
    return super.wouldNotBeARecursiveTransaction(activeTransaction, flavor) ||
        activeTransaction.getSubFlavour().equals("handleDelivery");
  }
}
