/*
 * Same values as the 10000 Hz left-right profile except the channel order, with fresh arrays built
 * on every call.
 */
package com.symevan.config;

import com.symevan.utils.AudioUtils;

/**
 * 10000 Hz 右在前、左在后档案。
 */
public class Rate10kRightLeftProfile implements AudioProfile {

    @Override
    public int[] getPowerFrequencies() {
        return new int[]{10000};
    }

    @Override
    public int[] getPowerChannels() {
        // Right is listed before left here, the reverse of the left-right 10000 profile, whose
        // frequency, rates and six-row command table match this one exactly.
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
                new short[]{Short.MAX_VALUE, 0},
                new short[]{Short.MIN_VALUE, 0},
                new short[]{0, Short.MIN_VALUE},
                new short[]{0, Short.MAX_VALUE}
        };
    }
}
