package com.valbevan.fusionreactor.osgi;

/**
 * Thrown when an object cannot be turned into text or back.
 */
public class SerializationException extends Exception {
    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
