/*
 * Checks which strings IPUtils accepts as IPv4 or IPv6 literals.
 */
package com.valbevan.fusionreactor.toolkit;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IPUtilsTest {

    @Test
    public void ipv4LiteralsHaveOneToFourPartsTheLastFillingTheRest() {
        assertTrue(IPUtils.isIPv4LiteralAddress("127.0.0.1"));
        // Two parts: 127 is the first byte and 65535 fills the other three.
        assertTrue(IPUtils.isIPv4LiteralAddress("127.65535"));
        // In four-part form each part is one byte, so 256 is out of range.
        assertFalse(IPUtils.isIPv4LiteralAddress("127.0.0.256"));
        assertFalse(IPUtils.isIPv4LiteralAddress("1.2.3.4.5"));
        assertFalse(IPUtils.isIPv4LiteralAddress("12ab"));
    }

    @Test
    public void ipv6LiteralsHaveEightGroupsOrOneGap() {
        assertTrue(IPUtils.isIPv6LiteralAddress("::1"));
        // A zone after % and an IPv4 tail are accepted; two gaps, seven groups with no gap, a
        // five-digit group and brackets are not.
        assertTrue(IPUtils.isIPv6LiteralAddress("fe80::1%eth0"));
        assertTrue(IPUtils.isIPv6LiteralAddress("::ffff:127.0.0.1"));
        assertTrue(IPUtils.isIPv6LiteralAddress("0:0:0:0:0:0:0:1"));
        assertFalse(IPUtils.isIPv6LiteralAddress("1::2::3"));
        assertFalse(IPUtils.isIPv6LiteralAddress("1:2:3:4:5:6:7"));
        assertFalse(IPUtils.isIPv6LiteralAddress("12345::"));
        assertFalse(IPUtils.isIPv6LiteralAddress("[::1]"));
    }
}
