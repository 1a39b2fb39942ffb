package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.fusionreactor.agent.pointcuts.jetty.JettyHandlerPointCut;

/**
 * What the Jersey pointcuts share about request URIs.
 */
public class WebApplicationPointCut {

  /** The URI up to its first '?', by the same rule as the Jetty pointcut. */
  public static String removeQuery(String fullUri) {
    return JettyHandlerPointCut.removeQuery(fullUri);
  }
}
