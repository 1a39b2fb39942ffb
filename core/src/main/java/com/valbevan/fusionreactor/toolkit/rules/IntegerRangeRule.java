/*
 * Tests an Integer against a fixed range set at construction; the inclusive flag decides whether
 * low and high pass.
 */
package com.valbevan.fusionreactor.toolkit.rules;

/**
 * Passes values between low and high, with or without the bounds themselves.
 */
public class IntegerRangeRule implements IRule<Integer> {
    private final int low;
    private final int high;
    private final boolean inclusive;

    public IntegerRangeRule(int low, int high, boolean inclusive) {
        this.low = low;
        this.high = high;
        this.inclusive = inclusive;
    }

    @Override
    public boolean passes(Integer value) {
        if (value == null) {
            return false;
        }
        // With low 1 and high 5, the value 5 passes only when inclusive is true, and null fails
        // either way.
        return inclusive ? value >= low && value <= high : value > low && value < high;
    }
}
