package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.fusionreactor.agent.pointcuts.tracingutils.AbstractRouteGetter;
import com.valbevan.fusionreactor.agent.utils.Reflection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the matched route template and path parameters of a Jersey 2 ContainerRequest through its
 * ExtendedUriInfo, once routing has matched the resource method.
 */
class ContainerRequestRouteGetter extends AbstractRouteGetter {
  /**
   * The one shared instance; the private constructor prevents others.
   */
  public static ContainerRequestRouteGetter GETTER = new ContainerRequestRouteGetter();

  private ContainerRequestRouteGetter() {
  }

  /**
   * The matched templates, outermost resource first, joined by single slashes: a class at
   * "items" with a method at "{id}" gives "/items/{id}". Null when nothing matched.
   */
  @Override
  protected String getTemplatedRoute(final Object request) {
    Object uriInfo = Reflection.callMethod("getUriInfo", null, request, null);
    List<?> templates = uriInfo == null ? null : (List<?>) Reflection.callMethod("getMatchedTemplates", null, uriInfo, null);
    if (templates == null || templates.isEmpty()) {
      return null;
    }
    StringBuilder route = new StringBuilder();
    // The list holds the last matched template first.
    for (int i = templates.size() - 1; i >= 0; i--) {
      String template = (String) Reflection.callMethod("getTemplate", null, templates.get(i), null);
      if (template == null) {
        continue;
      }
      String trimmed = template.replaceAll("^/+|/+$", "");
      if (!trimmed.isEmpty()) {
        route.append('/').append(trimmed);
      }
    }
    return route.length() == 0 ? "/" : route.toString();
  }

  /** Each path parameter with its first (decoded) value. */
  @Override
  protected Map<String, String> getTemplateVariables(final Object request) {
    Object uriInfo = Reflection.callMethod("getUriInfo", null, request, null);
    Map<?, ?> parameters = uriInfo == null ? null : (Map<?, ?>) Reflection.callMethod("getPathParameters", null, uriInfo, null);
    if (parameters == null) {
      return null;
    }
    Map<String, String> variables = new HashMap<String, String>();
    for (Map.Entry<?, ?> parameter : parameters.entrySet()) {
      List<?> values = (List<?>) parameter.getValue();
      if (values != null && !values.isEmpty()) {
        variables.put(String.valueOf(parameter.getKey()), String.valueOf(values.get(0)));
      }
    }
    return variables;
  }
}
