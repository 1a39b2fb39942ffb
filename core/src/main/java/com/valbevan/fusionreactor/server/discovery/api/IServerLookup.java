package com.valbevan.fusionreactor.server.discovery.api;

/**
 * Tells which application server the agent runs in. The agent registers it as an OSGi service.
 */
public interface IServerLookup {
    /** Never null: an unrecognised server is {@link Server#UNKNOWN}. */
    ServerInfo getServer();
}
