package com.valbevan.fusionreactor.server.discovery.api;

/**
 * The kinds of application server the agent tells apart.
 */
public enum Server {
    UNKNOWN,
    TOMCAT,
    JETTY,
    COLDFUSION
}
