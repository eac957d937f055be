/*
 * Supplies one fixed configuration: power frequency 10000, left then right channel, three sample
 * rates and six command signal pairs. Every getter builds a new array on each call, so a caller
 * may change what it gets without affecting later calls.
 */
package com.symevan.config;

import com.symevan.utils.AudioUtils;

/**
 * 10000 Hz 左在前、右在后档案。
 */
public class Rate10kLeftRightProfile implements AudioProfile {
    @Override
    public int[] getPowerFrequencies() {
        return new int[]{10000};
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
        // Each row pairs two levels drawn from Short.MIN_VALUE (-32768), Short.MAX_VALUE (32767)
        // or zero; here the two opposite-extreme pairs come first.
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
