/*
 * Turns objects into JSON text and back with one Jackson ObjectMapper kept for the serializer's
 * life. Any Jackson failure in either direction is rethrown as a SerializationException naming the
 * class involved.
 */
package com.valbevan.fusionreactor.agent.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.SerializationException;

/**
 * The agent's {@link IJsonSerializer}, over Jackson.
 */
public class JacksonJsonSerializer implements IJsonSerializer {
    /**
     * Built once and shared by both directions; nothing here changes its configuration after
     * construction.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public String serialize(Object object) throws SerializationException {
        try {
            return mapper.writeValueAsString(object);
        } catch (Exception e) {
            throw new SerializationException("cannot write " + object.getClass().getName() + " as JSON", e);
        }
    }

    @Override
    public <T> T deserialize(String text, Type type, Class<T> targetClass) throws SerializationException {
        try {
            // The result is bound to targetClass alone, by Jackson's default rules for that class.
            return mapper.readValue(text, targetClass);
        } catch (Exception e) {
            throw new SerializationException("cannot read JSON as " + targetClass.getName(), e);
        }
    }
}
