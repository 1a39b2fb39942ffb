package com.valbevan.fusionreactor.plugin.observability.log.internal.scrape.servers;

import com.valbevan.fusionreactor.server.discovery.api.ServerInfo;

import java.io.File;

/**
 * Knows where each application server writes its standard out/err: Tomcat
 * {@code <catalina.base>/logs/catalina.out}, Jetty {@code <jetty.base>/logs/*.stderrout.log},
 * ColdFusion {@code <coldfusion.home>/logs/coldfusion-out.log} and {@code coldfusion-error.log}.
 */
public class LogLocationFactory {

    private LogLocationFactory() {
    }

    /** No location for an unknown server, or when the server's logs folder does not exist. */
    public static LogLocation getServerLogLocation(ServerInfo serverInfo) {
        if (serverInfo == null || serverInfo.getHome() == null) {
            return new LogLocation();
        }
        File logs = new File(serverInfo.getHome(), "logs").getAbsoluteFile();
        if (!logs.isDirectory()) {
            return new LogLocation();
        }
        String folder = logs.getPath() + File.separator;
        switch (serverInfo.getServer()) {
            case TOMCAT:
                return new LogLocation(folder + "catalina.out");
            case JETTY:
                return new LogLocation(folder + "*.stderrout.log");
            case COLDFUSION:
                return new LogLocation(folder + "coldfusion-out.log", folder + "coldfusion-error.log");
            default:
                return new LogLocation();
        }
    }
}
