package com.valbevan.fusionreactor.config;

/**
 * Checks on configuration changes.
 */
public class Validation {

    private Validation() {
    }

    /** A configuration value that cannot be set (no key, no value, or the file cannot be written). */
    public static class ConfigurationInvalidException extends Exception {
        public ConfigurationInvalidException(String message) {
            super(message);
        }

        public ConfigurationInvalidException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
