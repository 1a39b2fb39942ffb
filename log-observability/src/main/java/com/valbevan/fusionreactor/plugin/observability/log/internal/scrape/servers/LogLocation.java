package com.valbevan.fusionreactor.plugin.observability.log.internal.scrape.servers;

/**
 * The standard out/err log files of an application server, as absolute glob patterns.
 */
public class LogLocation {
    private final String[] location;

    public LogLocation(String... location) {
        this.location = location;
    }

    public String[] getLocation() {
        return location.clone();
    }
}
