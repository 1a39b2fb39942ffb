package com.valbevan.fusionreactor.toolkit;

/**
 * Facts about the operating system.
 */
public class OSUtils {

    private OSUtils() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
