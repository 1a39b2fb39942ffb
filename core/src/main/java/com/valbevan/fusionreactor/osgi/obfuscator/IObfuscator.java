package com.valbevan.fusionreactor.osgi.obfuscator;

/**
 * Hides sensitive request values (parameters, IP addresses, card numbers) before the agent records them.
 * Provided as an OSGi service by the obfuscator plugin, and reachable from agent code through
 * {@link ObfuscatorHook#getObfuscator()}.
 */
public interface IObfuscator {
    /**
     * @param key   the parameter name.
     * @param value the parameter value.
     * @return the value to record: the value itself, or its obfuscated form.
     */
    String obfuscate(String key, String value);

    /**
     * @param key    the parameter name.
     * @param values the parameter's values.
     * @return the values to record, as one string of the form {@code "[a, b]"}.
     */
    String obfuscate(String key, Object[] values);
}
