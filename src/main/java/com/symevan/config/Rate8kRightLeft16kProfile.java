/*
 * Supplies a fixed 8000 right-then-left configuration whose rate list is in ascending order, with
 * six command signal pairs rebuilt per call.
 */
package com.symevan.config;

import com.symevan.utils.AudioUtils;

/**
 * 8000 Hz 右在前、左在后变体，支持速率顺序为 8000、16000、22050。
 */
public class Rate8kRightLeft16kProfile implements AudioProfile {

    @Override
    public int[] getPowerFrequencies() {
        return new int[]{8000};
    }

    @Override
    public int[] getPowerChannels() {
        return new int[]{AudioUtils.CHANNEL_RIGHT, AudioUtils.CHANNEL_LEFT};
    }

    @Override
    public int[] getSampleRates() {
        // The only profile listing 16000 before 22050, so index 1 yields 16000 here but 22050
        // elsewhere.
        return new int[]{8000, 16000, 22050};
    }

    @Override
    public short[][] getCommandSignals() {
        // Same row order as the 8000/10000 left-right profile: zero-first pairs, then opposite
        // extremes, then extreme-first pairs.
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
