/*
 * Supplies a fixed left-then-right configuration that offers two power frequencies, the shared
 * three sample rates and six command signal pairs, each built anew per call.
 */
package com.symevan.config;

import com.symevan.utils.AudioUtils;

/**
 * 8000 Hz 或 10000 Hz 左在前、右在后。
 */
public class Rate8k10kLeftRightProfile implements AudioProfile {
    @Override
    public int[] getPowerFrequencies() {
        // Two frequencies, 8000 before 10000, where every other profile in this package lists
        // exactly one.
        return new int[]{8000, 10000};
    }

    @Override
    public int[] getPowerChannels() {
        return new int[]{AudioUtils.CHANNEL_LEFT, AudioUtils.CHANNEL_RIGHT};
    }

    @Override
    public int[] getSampleRates() {
        return new int[]{8000, 22050, 16000};
    }

    @Override
    public short[][] getCommandSignals() {
        // The pairs with zero in the first slot lead this table, before the opposite-extreme
        // pairs.
        return new short[][]{
                new short[]{0, Short.MAX_VALUE},
                new short[]{0, Short.MIN_VALUE},
                new short[]{Short.MIN_VALUE, Short.MAX_VALUE},
                new short[]{Short.MAX_VALUE, Short.MIN_VALUE},
                new short[]{Short.MAX_VALUE, 0},
                new short[]{Short.MIN_VALUE, 0}
        };
    }
}
