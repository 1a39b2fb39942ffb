package com.valbevan.fusionreactor.agent.tracing;

import java.mixins.fusionreactor.api.jms.IFRJmsMessage;

/**
 * The string properties of a JMS message (javax or jakarta), through the {@link IFRJmsMessage} decorator
 * that the JMS pointcuts wrap around it.
 */
class JmsCarrier implements Carriers.Carrier {
    @Override
    public boolean accepts(Object carrier) {
        return carrier instanceof IFRJmsMessage;
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        return ((IFRJmsMessage) carrier).getPropertyNames();
    }

    @Override
    public String get(Object carrier, String key) {
        try {
            Object value = ((IFRJmsMessage) carrier).getObjectProperty(key);
            return value == null ? null : value.toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void set(Object carrier, String key, String value) {
        ((IFRJmsMessage) carrier).injectPropagation(key, value);
    }
}
