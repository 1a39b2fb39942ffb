package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

/**
 * What the Jersey pointcuts share about request URIs.
 */
public class WebApplicationPointCut {

  /**
   * The URI up to its first '?': "http://h/items/1?x=2" gives "http://h/items/1". The same rule as
   * JettyHandlerPointCut.removeQuery, which is not visible from this package.
   */
  public static String removeQuery(String fullUri) {
    int query = fullUri.indexOf('?');
    return query < 0 ? fullUri : fullUri.substring(0, query);
  }
}
