package com.valbevan.fusionreactor.osgi.obfuscator;

/**
 * Static access to the obfuscator, which the obfuscator plugin sets once it is active.
 */
public class ObfuscatorHook {
    private static volatile IObfuscator obfuscator;

    /** The obfuscator, or null while the obfuscator plugin is not active yet. */
    public static IObfuscator getObfuscator() {
        return obfuscator;
    }

    public static void setObfuscator(IObfuscator newObfuscator) {
        obfuscator = newObfuscator;
    }
}
