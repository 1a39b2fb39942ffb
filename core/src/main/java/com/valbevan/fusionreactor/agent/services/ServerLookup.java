package com.valbevan.fusionreactor.agent.services;

import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;
import com.valbevan.fusionreactor.server.discovery.api.ServerInfo;

/**
 * The agent's {@link IServerLookup}: tells the application server by the system properties its
 * start scripts set. ColdFusion is asked first, as it runs on Tomcat and sets Tomcat's too.
 */
public class ServerLookup implements IServerLookup {

    @Override
    public ServerInfo getServer() {
        if (System.getProperty("coldfusion.home") != null) {
            return new ServerInfo(Server.COLDFUSION, System.getProperty("coldfusion.home"));
        }
        if (System.getProperty("catalina.base") != null) {
            return new ServerInfo(Server.TOMCAT, System.getProperty("catalina.base"));
        }
        if (System.getProperty("jetty.base") != null) {
            return new ServerInfo(Server.JETTY, System.getProperty("jetty.base"));
        }
        return new ServerInfo(Server.UNKNOWN, null);
    }
}
