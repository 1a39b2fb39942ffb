package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;

import java.lang.reflect.Method;

/**
 * Names Jersey transactions: the application after the request's base path, the transaction after
 * the resource method that served it.
 */
public class RequestDispatcherDispatchMethodPointcut {

  /** Internal property holding the application a Jersey transaction belongs to. */
  public static final String APPLICATION_NAME = "applicationName";

  /**
   * Records appName as the transaction's application, or the transit's default application name
   * when appName is empty (a base path of "/"). The request and its context are not read.
   */
  public static void nameApplication(String appName, Object request, Object context, ITransit transit, BaseTransaction transaction) {
    String name = appName == null || appName.isEmpty()
        ? transit.getApplicationNamingService().getDefaultApplicationName().getName()
        : appName;
    transaction.setInternalProperty(APPLICATION_NAME, name);
  }

  /** Names the transaction "class.method" after the resource method, e.g. "shop.ItemResource.get". */
  public static void nameTransaction(Class<?> resourceClass, Method method, ITransit transit, BaseTransaction transaction) {
    transaction.setTransactionName(new TransactionName(resourceClass.getName() + "." + method.getName(), TransactionName.Source.FILTERNAME));
  }
}
