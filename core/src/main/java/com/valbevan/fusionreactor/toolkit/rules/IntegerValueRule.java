/*
 * Passes only a non-null Integer whose numeric value equals the one fixed at construction; null
 * fails before unboxing could throw.
 */
package com.valbevan.fusionreactor.toolkit.rules;

/**
 * Passes one value.
 */
public class IntegerValueRule implements IRule<Integer> {
    private final int value;

    public IntegerValueRule(int value) {
        this.value = value;
    }

    @Override
    public boolean passes(Integer candidate) {
        return candidate != null && candidate == value;
    }
}
