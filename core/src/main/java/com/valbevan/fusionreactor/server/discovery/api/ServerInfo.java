package com.valbevan.fusionreactor.server.discovery.api;

/**
 * The application server the agent runs in, and the folder it runs from (null when unknown).
 */
public class ServerInfo {
    private final Server server;
    private final String home;

    public ServerInfo(Server server, String home) {
        this.server = server;
        this.home = home;
    }

    public Server getServer() {
        return server;
    }

    public String getHome() {
        return home;
    }
}
