/*
 * Traces any other selected Channel method as a RabbitMQ CLIENT transaction, labelled with the
 * channel's description, host, port and the method name as sub-flavour. Errors while labelling are
 * swallowed.
 */
package com.valbevan.fusionreactor.agent.pointcuts.rabbitmq.advice.channel;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TracingAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.rabbitmq.RabbitChannelPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;

import java.mixins.fusionreactor.api.rabbitmq.RabbitChannel;

public class ChannelMethodAdvice extends TracingAdvice {

  public ChannelMethodAdvice(Object[] args) {
    super(args);
  }

  @Override
  public void start(Object[] args) {
    try {
      super.start(args, null, true, true, "CLIENT");
      BaseTransaction transaction = getTransaction();
      // Without a transaction there is nothing to label.
      if (transaction == null) return;
      Object target = PointCutUtil.getTarget(args);
      // Targets that are not the channel mixin keep the transaction but skip the labels.
      if (target instanceof RabbitChannel.FRRabbitChannel)
        RabbitChannelPointCut.setTransactionInfo(transaction, (RabbitChannel.FRRabbitChannel) target,
            PointCutUtil.getMethodName(args));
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
