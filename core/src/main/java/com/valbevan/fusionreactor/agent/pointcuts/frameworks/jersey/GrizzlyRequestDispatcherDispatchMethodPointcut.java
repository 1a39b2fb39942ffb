/*
 * Traces a Jersey resource dispatch by instrumenting the dispatch method of classes that implement
 * either of two dispatcher interfaces. The advice's start opens a span and finds the resource
 * method behind the dispatcher. It reads the method, path, URIs and route from the
 * ContainerRequest through reflection and names the application and transaction when a transit is
 * available. Its finish reads the value or exception that dispatch produced to record the status
 * and the trapped error, then always hands over to the base finish.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TracingAdvice;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;

public class GrizzlyRequestDispatcherDispatchMethodPointcut extends TransactionPointCut {

  @Override
  public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
    // ASM reports only the interfaces the class itself declares, in slash form, so either name
    // must appear there; an interface reached only through a superclass does not match.
    if(Arrays.asList(classReader.getInterfaces())
        .contains("com/sun/jersey/spi/dispatch/RequestDispatcher")
        || Arrays.asList(classReader.getInterfaces()).contains("org/glassfish/jersey/server/spi/internal/ResourceMethodDispatcher")){
      return true;
    }
    return false;
  }

  @Override
  public boolean matches(ClassLoader classLoader,
      ClassReader classReader, Class<?> clazz,
      String className, int access, String name, String desc,
      String signature, String[] exceptions) {
    // The descriptor must match exactly, (Object, ContainerRequest) returning javax.ws.rs
    // Response, so any other dispatch overload in a matched class is left alone.
    return "dispatch".equals(name) && desc.equals("(Ljava/lang/Object;Lorg/glassfish/jersey/server/ContainerRequest;)Ljavax/ws/rs/core/Response;");
  }

  @Override
  public TransactionAdvice getAdvice(final Object[] args) {
    return new TracingAdvice(args) {
      @Override
      public void start(Object[] args) {
        try{
          // a span of its own, which ContainerRequestRouteGetter names after the route when no
          // enclosing transaction carries the request's span
          super.start(args, null);
          BaseTransaction transaction = this.getTransaction();
          // Without a transaction from the base start, nothing is recorded and finish also skips
          // its status handling.
          if (transaction == null) {
            return;
          }
          Object target = PointCutUtil.getTarget(args);
          // The target is the intercepted dispatcher instance; getMethod resolves the resource
          // method behind it.
          Method method = getMethod(target);
          Class<?> declaringClass = method.getDeclaringClass();
          String methodName = method.getName();
          Class<?> returnType = method.getReturnType();

          // Index 1 is the second dispatch parameter, the ContainerRequest named in the
          // descriptor.
          Object containerRequest = PointCutUtil.getMethodArgument(args, 1);
          String webMethod = (String) Reflection.castGetField("httpMethod",containerRequest);
          Object encodedPath = Reflection.castGetField("encodedRelativePath", containerRequest);

          URI baseUri = (URI) Reflection.castCallMethod("getBaseUri", null, containerRequest, null);
          URI requestUri = (URI) Reflection.castCallMethod("getRequestUri", null, containerRequest, null);

          // Every slash is stripped from the base path, so "/api/" gives "api" and "/a/b/" gives
          // "ab".
          String appName = processAppName(baseUri.getPath());
          ITransit transit = AgentImplementationHook.getTransit();
          // Only application and transaction naming depend on the transit; description, flavour
          // and properties below are set either way.
          if(transit !=null){
            RequestDispatcherDispatchMethodPointcut
                .nameApplication(appName, containerRequest, containerRequest, transit, transaction);
            RequestDispatcherDispatchMethodPointcut
                .nameTransaction(declaringClass, method, transit, transaction);
          }
          // The description is the full request URI passed through
          // WebApplicationPointCut.removeQuery, not the relative path.
          transaction.setDescription(WebApplicationPointCut.removeQuery(requestUri.toString()));
          // The HTTP method is upper-cased, so "get" is stored as "GET"; the same value goes into
          // the webMethod property.
          transaction.setSubFlavour(webMethod.toUpperCase());

          transaction.setPropertyUnsafe("methodName", methodName);
          transaction.setPropertyUnsafe("declaringClass", declaringClass.getName());
          transaction.setPropertyUnsafe("returnType", returnType.getName());

          transaction.setPropertyUnsafe("webMethod", webMethod.toUpperCase());
          transaction.setPropertyUnsafe("encodedPath", encodedPath);
          ContainerRequestRouteGetter.GETTER.updateSpanWithRouteInfo(transaction, containerRequest);
        }catch (Exception e) {

        }
      }

      @Override
      public void finish(Object[] args) {
        try{
          BaseTransaction transaction = this.getTransaction();
          if(transaction != null){
            // dispatch returns before Jersey writes the response, so the Grizzly response still
            // holds its default 200 here. The status is read from the Response dispatch returned,
            // which Jersey writes next. Slot 9 holds it, or the Throwable when dispatch threw.
            Object result = args[9];
            // The status is looked up on whatever the slot holds; if none comes back and dispatch
            // threw, 500 is recorded below.
            Object httpStatus = Reflection.callMethod("getStatus", null, result, null);
            if(httpStatus != null) {
              transaction.setPropertyUnsafe("status", httpStatus);
            }
            if(result instanceof Throwable) {
              Throwable t = (Throwable)result;
              // Matched by class name, so no Jersey class is referenced; a MappableException is
              // unwrapped so the trapped throwable is its cause.
              if(result.getClass().getName().equals(
                  "org.glassfish.jersey.server.internal.process.MappableException")) {
                Throwable cause = t.getCause();
                transaction.setTrappedThrowable(cause);
              } else {
                transaction.setTrappedThrowable(t);
              }
              if(httpStatus == null) {
                transaction.setPropertyUnsafe("status", 500);
              }
            }
          }
        }catch (Exception e) {
          e.printStackTrace();
        }finally {
          // The base finish runs even when the status handling throws.
          super.finish(args);
        }
      }

      @Override
      public String getFlavor(Object[] args) {
        return "Jersey";
      }

      @Override
      public boolean canBeARecursiveSubTransaction() {
        return true;
      }
    };
  }

  private String processAppName(String path) {
    return path.replace("/", "");
  }

  private Method getMethod(Object target){
    // CFInvoker targets expose the method through their invocable field. Other targets hold it in
    // a field named method, searched up the class hierarchy. Each target is looked at on its own.
    if(!target.getClass().getSimpleName().equals("CFInvoker")){
      return (Method) Reflection.castGetDeclaredFieldRecursive("method",target);
    }
    // The invocable field is read first, and its getHandlingMethod supplies the Method.
    Object invocable = Reflection.getFieldValue("invocable", target);
    return (Method) Reflection.castCallMethod("getHandlingMethod", null, invocable, null);
  }

  @Override
  public boolean isActive() {
    return true;
  }
}
