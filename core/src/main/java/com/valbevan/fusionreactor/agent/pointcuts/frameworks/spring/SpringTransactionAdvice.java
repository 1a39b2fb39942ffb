package com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;

import java.lang.reflect.Method;

/**
 * A "Spring" transaction for a call of a Spring handler method, which the subclass picks out of the
 * intercepted call's arguments. The transaction is named "class.method" after the handler method
 * and described "SimpleClass.method".
 */
public abstract class SpringTransactionAdvice extends TransactionAdvice {

  public SpringTransactionAdvice(Object[] args) {
    super(args);
  }

  @Override
  public void start(Object[] args) {
    super.start(args);
    try {
      BaseTransaction transaction = getTransaction();
      Method method = getMethod(args);
      if (transaction == null || method == null) {
        return;
      }
      Class<?> handlerClass = method.getDeclaringClass();
      transaction.setTransactionName(new TransactionName(handlerClass.getName() + "." + method.getName(), TransactionName.Source.FILTERNAME));
      transaction.setDescription(handlerClass.getSimpleName() + "." + method.getName());
    } catch (Throwable t) {
      PointCutUtil.debugLogException(t);
    }
  }

  @Override
  public String getFlavor(Object[] args) {
    return "Spring";
  }

  /** The handler method this call runs, or null. */
  protected abstract Method getMethod(Object[] args);
}
