/*
 * Supplies a fixed 8000 right-then-left configuration with the shared three rates and six command
 * signal pairs, rebuilt per call.
 */
package com.symevan.config;

import com.symevan.utils.AudioUtils;

/**
 * 8000 Hz 右在前、左在后备用变体。
 */
public class Rate8kRightLeftBProfile implements AudioProfile {
    @Override
    public int[] getPowerFrequencies() {
        return new int[]{8000};
    }

    @Override
    public int[] getPowerChannels() {
        // Channel order is reversed from the left-right B profile, whose command table this one
        // repeats row for row.
        return new int[]{AudioUtils.CHANNEL_RIGHT, AudioUtils.CHANNEL_LEFT};
    }

    @Override
    public int[] getSampleRates() {
        return new int[]{8000, 22050, 16000};
    }

    @Override
    public short[][] getCommandSignals() {
        return new short[][]{
                new short[]{Short.MIN_VALUE, Short.MAX_VALUE},
                new short[]{Short.MAX_VALUE, Short.MIN_VALUE},
                new short[]{0, Short.MAX_VALUE},
                new short[]{0, Short.MIN_VALUE},
                new short[]{Short.MIN_VALUE, 0},
                new short[]{Short.MAX_VALUE, 0}
        };
    }
}
