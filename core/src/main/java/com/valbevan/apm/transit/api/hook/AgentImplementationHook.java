package com.valbevan.apm.transit.api.hook;

import com.valbevan.apm.transit.api.ITransit;

/**
 * Static access to the transit, which the premain registers.
 */
public class AgentImplementationHook {
    private static volatile ITransit transit;

    public static ITransit getTransit() {
        return transit;
    }

    public static void setTransit(ITransit newTransit) {
        transit = newTransit;
    }
}
