/*
 * Holds the application name the agent reports. It is read once from a system property, falls back
 * to a fixed name, and can be replaced at run time. The volatile field lets readers on any thread
 * see a name set on another.
 */
package com.valbevan.apm.transit.api;

/**
 * Names the monitored application: {@code fr.application.name} when set, else "FusionReactor".
 */
public class ApplicationNamingService {
    public static final String APPLICATION_NAME_PROPERTY = "fr.application.name";

    /**
     * Read when the service is built, so later changes to the system property have no effect.
     */
    private volatile ApplicationName defaultApplicationName =
            new ApplicationName(System.getProperty(APPLICATION_NAME_PROPERTY, "FusionReactor"));

    public ApplicationName getDefaultApplicationName() {
        return defaultApplicationName;
    }

    public void setDefaultApplicationName(ApplicationName name) {
        this.defaultApplicationName = name;
    }

    public static class ApplicationName {
        private final String name;

        public ApplicationName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
