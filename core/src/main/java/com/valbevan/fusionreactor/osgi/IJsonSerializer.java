package com.valbevan.fusionreactor.osgi;

/**
 * Turns objects into text and back. The agent registers it as an OSGi service.
 */
public interface IJsonSerializer {
    enum Type {
        Json
    }

    String serialize(Object object) throws SerializationException;

    <T> T deserialize(String text, Type type, Class<T> targetClass) throws SerializationException;
}
