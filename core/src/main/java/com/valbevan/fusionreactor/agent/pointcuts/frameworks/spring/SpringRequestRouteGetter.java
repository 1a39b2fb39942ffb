/*
 * Gives AbstractRouteGetter Spring's matched route pattern and URI template variables. Both come
 * from request attributes that Spring's HandlerMapping sets, read through a reflective
 * getAttribute call. One shared instance, GETTER, is used because the constructor is private.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring;

import com.valbevan.fusionreactor.agent.pointcuts.tracingutils.AbstractRouteGetter;

import java.util.Map;

class SpringRequestRouteGetter extends AbstractRouteGetter {
  private static final String ROUTE_PATTERN_ATTRIBUTE_NAME = "org.springframework.web.servlet.HandlerMapping.bestMatchingPattern";
  private static final String ROUTE_TEMPLATE_VARIABLES_ATTRIBUTE_NAME = "org.springframework.web.servlet.HandlerMapping.uriTemplateVariables";
  public static SpringRequestRouteGetter GETTER = new SpringRequestRouteGetter();

  private SpringRequestRouteGetter() {
  }

  @Override
  protected String getTemplatedRoute(final Object request) throws Throwable {
    // Looked up on each request's own class: a request wrapped by a filter is of another class.
    return (String) request.getClass().getMethod("getAttribute",String.class).invoke(request,ROUTE_PATTERN_ATTRIBUTE_NAME);
  }

  @Override
  protected Map<String, String> getTemplateVariables(final Object request) throws Throwable {
    // The unchecked cast assumes Spring's map of variable names to values; a request without the
    // attribute yields null.
    return (Map<String, String>) request.getClass().getMethod("getAttribute",String.class).invoke(request,ROUTE_TEMPLATE_VARIABLES_ATTRIBUTE_NAME);
  }
}
