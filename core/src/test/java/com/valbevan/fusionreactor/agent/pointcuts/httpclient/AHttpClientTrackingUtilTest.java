/*
 * Drives AHttpClientTrackingUtil.setInError through a map-backed configuration, so each test sets
 * only the keys it needs, and reads the resulting error flag from a short-lived transaction.
 */
package com.valbevan.fusionreactor.agent.pointcuts.httpclient;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.AgentConfiguration;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;
import org.junit.After;
import org.junit.Test;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The error flag of an HttpClient transaction: status-code rules, then excluded (and unwrapped) exceptions. */
public class AHttpClientTrackingUtilTest {
    private final Map<String, String> config = new HashMap<>();

    @After
    public void restoreTheConfiguration() {
        // The configuration hook is process-wide, so it is handed back to the real agent
        // configuration after each test.
        ConfigurationHook.setInstance(AgentConfiguration.getInstance());
    }

    private boolean flagged(Integer statusCode, Throwable thrown) {
        // Keys absent from the map fall back to the caller's default, so any setting a test leaves
        // alone keeps its default.
        ConfigurationHook.setInstance((key, def) -> config.getOrDefault(key, def));
        BaseTransaction txn = new BaseTransaction("HttpClient");
        try {
            // The throwable is trapped before setInError runs, so the exception rules can see it.
            txn.setTrappedThrowable(thrown);
            AHttpClientTrackingUtil.setInError(txn, statusCode);
            return txn.isError();
        } finally {
            txn.close();
        }
    }

    @Test
    public void statusCodesInTheDefaultRangeAreErrorsUnlessExcluded() {
        config.put("request.statuscode.exclusions", "503,520-529");

        assertTrue(flagged(500, null));
        assertFalse(flagged(503, null));
        assertFalse(flagged(524, null));
        // 404 lies outside the default error range, so it is not flagged even without an
        // exclusion.
        assertFalse(flagged(404, null));
    }

    @Test
    public void aStatusCodeIsIncludedWhenAnyRuleOfTheListPasses() {
        config.put("request.statuscode.inclusions", "404,503");

        assertTrue(flagged(404, null));
        assertTrue(flagged(503, null));
        // Once inclusions are set, 500 is no longer flagged, although it is flagged by default.
        assertFalse(flagged(500, null));
    }

    @Test
    public void anExcludedExceptionClearsTheFlagAlsoWhenFoundByUnwrapping() {
        config.put("transaction.exception.exclusions", "java.net.*");
        assertFalse(flagged(500, new SocketTimeoutException()));

        config.put("transaction.exception.exclusions", "java.net.SocketTimeoutException");
        RuntimeException wrapped = new RuntimeException(new SocketTimeoutException());
        // The exact class name does not match the RuntimeException wrapper, so the flag stays set
        // until unwrapping is configured.
        assertTrue("not unwrapped", flagged(500, wrapped));
        config.put("transaction.unwrap.exceptions", "java.lang.Runtime*");
        assertFalse(flagged(500, wrapped));
    }
}
