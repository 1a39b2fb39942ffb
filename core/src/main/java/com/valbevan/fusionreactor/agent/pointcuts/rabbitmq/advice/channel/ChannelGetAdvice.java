/*
 * Traces basicGet as a RabbitMQ CLIENT transaction. start records channel details and the queue
 * from the first argument; finish reads the exchange from the returned response. super.finish
 * always runs, whether or not a transaction exists or reading the response fails. Both hooks
 * swallow their own errors.
 */
package com.valbevan.fusionreactor.agent.pointcuts.rabbitmq.advice.channel;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TracingAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.rabbitmq.RabbitChannelPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;

import java.mixins.fusionreactor.api.rabbitmq.RabbitChannel;
import java.mixins.fusionreactor.api.rabbitmq.RabbitGetResponse;

public class ChannelGetAdvice extends TracingAdvice {

  public ChannelGetAdvice(Object[] args) {
    super(args);
  }

  @Override
  public void start(Object[] args) {
    try {
      super.start(args, null, true, true, "CLIENT");
      BaseTransaction transaction = getTransaction();
      // No transaction was started, so there is nothing to label.
      if (transaction == null) return;
      Object target = PointCutUtil.getTarget(args);
      if (!(target instanceof RabbitChannel.FRRabbitChannel)) return;
      RabbitChannelPointCut.setTransactionInfo(transaction, (RabbitChannel.FRRabbitChannel) target,
          PointCutUtil.getMethodName(args));
      // The queue is stored as passed, without the default-name normalising used for exchanges.
      transaction.setPropertyUnsafe("queue", PointCutUtil.getMethodArgument(args, 0));
    } catch (Throwable ignored) {
    }
  }

  @Override
  public void finish(Object[] args) {
    // Flag rather than early return so control still reaches super.finish below.
    boolean finish = true;
    try {
      BaseTransaction transaction = getTransaction();
      if (transaction == null) finish = false;
      if (finish) {
        Object getResponse = PointCutUtil.getReturnedValue(args);
        // A null or non-mixin return value, such as when basicGet finds no message, leaves the
        // exchange unset.
        if (getResponse instanceof RabbitGetResponse.FRRabbitGetResponse) {
          transaction.setPropertyUnsafe("exchange", RabbitChannelPointCut.normalizeExchangeName(
              ((RabbitGetResponse.FRRabbitGetResponse) getResponse).$fr$getExchange()));
        }
      }
    } catch (Throwable ignored) {
    }
    // Outside the try so the transaction is always ended, even after an error above.
    super.finish(args);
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
