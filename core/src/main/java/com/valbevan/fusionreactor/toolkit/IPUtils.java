package com.valbevan.fusionreactor.toolkit;

/**
 * Recognises IP address literals, as the JDK's address parser reads them.
 */
public class IPUtils {

    private IPUtils() {
    }

    /**
     * Dotted decimal with 1 to 4 parts, the last part filling the bytes left: "10.0.0.1", "10.1"
     * (= 10.0.0.1) and "167772161" all are literals. Callers that want four parts check the count.
     */
    public static boolean isIPv4LiteralAddress(String address) {
        if (address == null || address.isEmpty()) {
            return false;
        }
        String[] parts = address.split("\\.", -1);
        if (parts.length > 4) {
            return false;
        }
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.isEmpty() || part.length() > 10) {
                return false;
            }
            for (int c = 0; c < part.length(); c++) {
                if (part.charAt(c) < '0' || part.charAt(c) > '9') {
                    return false;
                }
            }
            long max = i == parts.length - 1 ? (1L << (8 * (4 - i))) - 1 : 255;
            if (Long.parseLong(part) > max) {
                return false;
            }
        }
        return true;
    }

    /**
     * Eight colon-separated groups of 1 to 4 hex digits, "::" standing for one or more zero groups,
     * the last two groups optionally written as a dotted IPv4 address, and an optional "%scope".
     * No brackets.
     */
    public static boolean isIPv6LiteralAddress(String address) {
        if (address == null) {
            return false;
        }
        int scope = address.indexOf('%');
        if (scope >= 0) {
            if (scope == address.length() - 1) {
                return false;
            }
            address = address.substring(0, scope);
        }
        int gap = address.indexOf("::");
        if (gap < 0) {
            return groups(address, true) == 8;
        }
        String head = address.substring(0, gap);
        String tail = address.substring(gap + 2);
        if (tail.contains("::")) {
            return false;
        }
        int headGroups = head.isEmpty() ? 0 : groups(head, false);
        int tailGroups = tail.isEmpty() ? 0 : groups(tail, true);
        return headGroups >= 0 && tailGroups >= 0 && headGroups + tailGroups <= 7;
    }

    /** The number of 16-bit groups in a colon-separated run, or -1 when one is malformed. */
    private static int groups(String run, boolean mayEndInIPv4) {
        String[] parts = run.split(":", -1);
        int count = 0;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (mayEndInIPv4 && i == parts.length - 1 && part.indexOf('.') >= 0) {
                if (part.split("\\.", -1).length != 4 || !isIPv4LiteralAddress(part)) {
                    return -1;
                }
                count += 2;
            } else if (part.isEmpty() || part.length() > 4 || !part.matches("[0-9a-fA-F]+")) {
                return -1;
            } else {
                count++;
            }
        }
        return count;
    }
}
