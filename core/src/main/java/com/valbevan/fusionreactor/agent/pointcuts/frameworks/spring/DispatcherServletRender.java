/*
 * Records Spring MVC view rendering by instrumenting every DispatcherServlet method named render,
 * whatever its descriptor. Start marks the transaction with the Render sub-flavour, then takes the
 * ModelAndView passed to render. A view name takes precedence over a view object, and the choice
 * sets the transaction's description; a non-empty view name is also kept as an internal property.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class DispatcherServletRender extends TransactionPointCut {

  @Override
  public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
    return "org/springframework/web/servlet/DispatcherServlet".equals(className);
  }

  @Override
  public boolean matches(ClassLoader classLoader,ClassReader classReader, Class<?> clazz,String className, int access, String name, String desc,String signature, String[] exceptions) {

    // Only the name is checked, so every render overload in the class is instrumented.
    return "render".equals(name);
  }

  @Override
  public TransactionAdvice getAdvice(Object[] args) {

    return new TransactionAdvice(args) {
      @Override
      public void start(Object[] args) {
        super.start(args);
        BaseTransaction transaction = getTransaction();
        transaction.setSubFlavour("Render");
        // arguments of the intercepted render call; the first one is the ModelAndView
        Object[] renderArgs = (Object[]) args[4];

        Object modelView = renderArgs[0];
        Object viewNameObject = Reflection.callMethod("getViewName", null, modelView, null);

        String viewName;
        boolean isReference;
        Object view;

        // With a name, the view is a reference; otherwise a view object makes it materialized. If
        // both are missing, it stays a reference with a null name, described as "Reference to view
        // with name 'null'".
        if(viewNameObject != null) {
          viewName = viewNameObject.toString();
          isReference = true;
          view = null;
        } else {
          view = Reflection.callMethod("getView", null, modelView, null);
          if(view != null) {
            viewName = view.toString();
            isReference = false;
          } else {
            viewName = null;
            isReference = true;
          }
        }

        // An empty name, or no name at all, leaves springViewName unset.
        if(viewName != null && !viewName.isEmpty()) {
          transaction.setInternalProperty("springViewName", viewName);
        }

        if (isReference) {
          transaction.setDescription("Reference to view with name '" + viewName + '\'');
        } else {
          // The view is printed by its toString, the same text stored as viewName in this branch.
          transaction.setDescription("Materialized View is ['" + view + "']");
        }
      }

      @Override
      public String getFlavor(Object[] args) {
        return "Spring";
      }
    };
  }

}
