/*
 * Times Spring MVC request handling by instrumenting handleInternal of
 * RequestMappingHandlerAdapter with a SpringTransactionAdvice. The advice gets the controller's
 * Method from the HandlerMethod argument and, once its start has run, adds route information read
 * from the request passed as the first argument.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Method;

public class RequestMappingHandlerAdapter extends TransactionPointCut {
  /**
   * Internal, slash-separated name, the form classMatches receives as className.
   */
  final String matchingClass = "org/springframework/web/servlet/mvc/method/annotation/RequestMappingHandlerAdapter";

  @Override
  public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
    return className.equals(matchingClass);
  }

  @Override
  public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
    return "handleInternal".equals(name);
  }

  @Override
  public TransactionAdvice getAdvice(Object[] args) {
    return new SpringTransactionAdvice(args){
      @Override
      public void start(Object[] args) {
        super.start(args);
        // Runs after super.start so the transaction exists; argument 0 of handleInternal is the
        // request whose attributes the route getter reads.
        SpringRequestRouteGetter.GETTER.updateSpanWithRouteInfo(this.getTransaction(), PointCutUtil.getMethodArgument(args, 0));
      }

      @Override
      protected Method getMethod(Object[] args) {
        // the third argument of handleInternal is the HandlerMethod
        Object handler = ((Object[]) args[4])[2];
        // HandlerMethod.getMethod yields the java.lang.reflect.Method, which
        // SpringTransactionAdvice uses in its own processing.
        return (Method) Reflection.callMethod("getMethod", null, handler, null);
      }
    };
  }

}
