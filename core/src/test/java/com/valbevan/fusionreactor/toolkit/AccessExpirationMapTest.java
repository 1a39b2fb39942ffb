/*
 * Checks that an AccessExpirationMap drops entries not read within the expiration interval while
 * an entry read regularly stays.
 */
package com.valbevan.fusionreactor.toolkit;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;

public class AccessExpirationMapTest {

    @Test
    public void theSchedulerRemovesAnEntryNotTouchedForTheIntervalAndKeepsATouchedOne() throws Exception {
        long interval = Long.getLong("fr.accessexpirationmap.expiration.interval"); // set short for the surefire run
        AccessExpirationMap<String, String> map = AccessExpirationMap.create();
        map.put("idle", "a");
        map.put("touched", "b");
        map.putIfAbsent("unstamped", "c");

        // Runs for four intervals, reading touched every eighth of one: with an interval of 800 ms
        // that is a get every 100 ms for 3200 ms, while idle and unstamped are never read.
        long end = System.currentTimeMillis() + 4 * interval;
        while (System.currentTimeMillis() < end) {
            map.get("touched");
            Thread.sleep(interval / 8);
        }

        assertEquals(Collections.singleton("touched"), new HashSet<>(map.keySet()));
    }
}
