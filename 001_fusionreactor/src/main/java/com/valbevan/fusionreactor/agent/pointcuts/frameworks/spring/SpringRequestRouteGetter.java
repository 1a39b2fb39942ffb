package com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring;

import com.valbevan.fusionreactor.agent.pointcuts.tracingutils.AbstractRouteGetter;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Reads the best matching pattern and URI template variables that Spring MVC stores as request
 * attributes.
 */
class SpringRequestRouteGetter extends AbstractRouteGetter {
  private static final String ROUTE_PATTERN_ATTRIBUTE_NAME = "org.springframework.web.servlet.HandlerMapping.bestMatchingPattern";
  private static final String ROUTE_TEMPLATE_VARIABLES_ATTRIBUTE_NAME = "org.springframework.web.servlet.HandlerMapping.uriTemplateVariables";
  private Method getAttributeMethod;
  /**
   * The one shared instance; the private constructor prevents others.
   */
  public static SpringRequestRouteGetter GETTER = new SpringRequestRouteGetter();

  private SpringRequestRouteGetter() {
  }

  @Override
  protected String getTemplatedRoute(final Object request) throws Throwable {
    // Looked up once on the first request's class and reused for every later request.
    if(getAttributeMethod == null){
      getAttributeMethod = request.getClass().getMethod("getAttribute",String.class);
    }
    return (String) getAttributeMethod.invoke(request,ROUTE_PATTERN_ATTRIBUTE_NAME);
  }

  @Override
  protected Map<String, String> getTemplateVariables(final Object request) throws Throwable {
    // getAttributeMethod is set only by getTemplatedRoute, so that call must have run first.
    return (Map<String, String>) getAttributeMethod.invoke(request,ROUTE_TEMPLATE_VARIABLES_ATTRIBUTE_NAME);
  }
}
