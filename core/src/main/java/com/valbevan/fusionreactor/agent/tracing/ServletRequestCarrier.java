/*
 * Reads trace headers from incoming HTTP servlet requests by reflection, so one class serves both
 * the javax and the jakarta servlet packages. Requests are recognised by the name of an interface
 * they implement, not by a compiled-in type.
 */
package com.valbevan.fusionreactor.agent.tracing;

import com.valbevan.fusionreactor.agent.utils.Reflection;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * An incoming servlet request (javax or jakarta, e.g. Jetty's), read through its own {@code getHeader} and
 * {@code getHeaderNames}: the agent names no servlet API.
 */
class ServletRequestCarrier implements Carriers.Carrier {
    /**
     * Parameter types used to look up getHeader(String) reflectively.
     */
    private static final Class<?>[] STRING = {String.class};

    @Override
    public boolean accepts(Object carrier) {
        // Walks the class and each superclass. getInterfaces lists only directly declared
        // interfaces, so some class in the chain must itself name an interface ending in
        // .servlet.http.HttpServletRequest.
        for (Class<?> type = carrier.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> implemented : type.getInterfaces()) {
                if (implemented.getName().endsWith(".servlet.http.HttpServletRequest")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        List<String> keys = new ArrayList<>();
        Object names = Reflection.callMethod("getHeaderNames", null, carrier, null);
        // Any result other than an Enumeration, null included, leaves the list empty.
        if (names instanceof Enumeration) {
            for (Enumeration<?> e = (Enumeration<?>) names; e.hasMoreElements(); ) {
                keys.add(String.valueOf(e.nextElement()));
            }
        }
        return keys;
    }

    @Override
    public String get(Object carrier, String key) {
        // When getHeader gives null, that null is passed on unchanged.
        Object value = Reflection.callMethod("getHeader", new Object[]{key}, carrier, STRING);
        return value == null ? null : value.toString();
    }

    @Override
    public void set(Object carrier, String key, String value) {
        // an incoming request is only read
    }
}
