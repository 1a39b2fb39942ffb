/*
 * Checks ServerLookup against the catalina.base and coldfusion.home system properties, which are
 * set one after the other.
 */
package com.valbevan.fusionreactor.agent.services;

import com.valbevan.fusionreactor.server.discovery.api.Server;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ServerLookupTest {

    @After
    public void clear() {
        // System properties are process-wide, so they are cleared after each test.
        System.clearProperty("catalina.base");
        System.clearProperty("coldfusion.home");
    }

    @Test
    public void coldFusionIsToldApartFromTheTomcatItRunsOn() {
        assertEquals(Server.UNKNOWN, new ServerLookup().getServer().getServer());
        System.setProperty("catalina.base", "/opt/tomcat");
        assertEquals(Server.TOMCAT, new ServerLookup().getServer().getServer());
        // With both properties set, COLDFUSION wins over TOMCAT, and the home comes from
        // coldfusion.home.
        System.setProperty("coldfusion.home", "/opt/coldfusion/cfusion");
        assertEquals("/opt/coldfusion/cfusion", new ServerLookup().getServer().getHome());
        assertEquals(Server.COLDFUSION, new ServerLookup().getServer().getServer());
    }
}
