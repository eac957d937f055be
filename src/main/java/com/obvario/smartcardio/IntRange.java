/*
 * A mutable pair of int bounds that starts at 0 and 0. Nothing keeps minValue at or below
 * maxValue, and reset returns both to zero.
 */
package com.obvario.smartcardio;

final class IntRange {

    private int minValue;
    private int maxValue;

    public IntRange() {
    }

    public final void reset() {
        minValue = 0;
        maxValue = 0;
    }

    public final int getMinValue() {
        return minValue;
    }

    public final void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public final int getMaxValue() {
        return maxValue;
    }

    public final void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }
}
