/*
 * Supplies a fixed 8000 left-then-right configuration whose rate list adds 44100, with fresh
 * arrays returned on each call.
 */
package com.symevan.config;

import com.symevan.utils.AudioUtils;

/**
 * 8000 Hz 左在前、右在后变体，额外支持 44100 速率。
 */
public class Rate8k44kLeftRightProfile implements AudioProfile {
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
        // 44100 is appended after the three rates the other profiles share, so the first three
        // indices keep their usual values.
        return new int[]{8000, 22050, 16000, 44100};
    }

    @Override
    public short[][] getCommandSignals() {
        // Same six rows in the same order as the plain 8000 left-right profile; only the extra
        // sample rate tells them apart.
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
