package com.valbevan.fusionreactor.toolkit.rules;

/**
 * A test a value passes or fails.
 */
public interface IRule<T> {
    boolean passes(T value);
}
