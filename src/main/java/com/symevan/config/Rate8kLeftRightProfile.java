/*
 * Supplies a fixed 8000 left-then-right configuration with the shared three sample rates and six
 * command signal pairs, rebuilt per call.
 */
package com.symevan.config;

import com.symevan.utils.AudioUtils;

/**
 * 8000 Hz 左在前、右在后档案。
 */
public class Rate8kLeftRightProfile implements AudioProfile {
    @Override
    public int[] getPowerFrequencies() {
        return new int[]{8000};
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
        // Starts with MAX_VALUE then MIN_VALUE, the reverse of most 8000 tables; the 44100 variant
        // uses this exact table.
        return new short[][]{
                new short[]{Short.MAX_VALUE, Short.MIN_VALUE},
                new short[]{Short.MIN_VALUE, Short.MAX_VALUE},
                new short[]{0, Short.MIN_VALUE},
                new short[]{0, Short.MAX_VALUE},
                new short[]{Short.MIN_VALUE, 0},
                new short[]{Short.MAX_VALUE, 0}
        };
    }
}
