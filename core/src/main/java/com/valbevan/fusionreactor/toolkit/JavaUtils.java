/*
 * Reads the running Java's feature release from the java.specification.version property and
 * compares it with 8.
 */
package com.valbevan.fusionreactor.toolkit;

/**
 * Facts about the running Java.
 */
public class JavaUtils {

    private JavaUtils() {
    }

    /** The feature release: "1.8" gives 8, "17" gives 17. */
    static int getJavaVersion() {
        String version = System.getProperty("java.specification.version", "");
        try {
            return Integer.parseInt(version.startsWith("1.") ? version.substring(2) : version);
        } catch (NumberFormatException e) {
            // A missing or non-numeric property gives 0, so isAtLeastJava8 answers false instead
            // of throwing.
            return 0;
        }
    }

    public static boolean isAtLeastJava8() {
        return getJavaVersion() >= 8;
    }
}
