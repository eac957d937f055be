/*
 * Supplies a fixed 8000 configuration that names only the left channel, with the shared three
 * rates and six command signal pairs, each rebuilt per call.
 */
package com.symevan.config;

import com.symevan.utils.AudioUtils;

/**
 * 8000 Hz 仅左声道档案。
 */
public class Rate8kLeftOnlyProfile implements AudioProfile {

    @Override
    public int[] getPowerFrequencies() {
        return new int[]{8000};
    }

    @Override
    public int[] getPowerChannels() {
        // A one-element array, unlike every other profile here, which all return two channels.
        return new int[]{AudioUtils.CHANNEL_LEFT};
    }

    @Override
    public int[] getSampleRates() {
        return new int[]{8000, 22050, 16000};
    }

    @Override
    public short[][] getCommandSignals() {
        // Row order matches the 10000 Hz tables: opposite extremes, then first-slot extremes with
        // zero, then zero-first pairs.
        return new short[][]{
                new short[]{Short.MIN_VALUE, Short.MAX_VALUE},
                new short[]{Short.MAX_VALUE, Short.MIN_VALUE},
                new short[]{Short.MAX_VALUE, 0},
                new short[]{Short.MIN_VALUE, 0},
                new short[]{0, Short.MIN_VALUE},
                new short[]{0, Short.MAX_VALUE}
        };
    }
}
