/*
 * Supplies a fixed 8000 left-then-right configuration whose command table is chosen per call from
 * the device model that DeviceUtils reports. Frequency, channels and rates never vary, but the
 * signal table holds either two or six rows, so a caller cannot assume a fixed length.
 */
package com.symevan.config;

import com.symevan.utils.AudioUtils;
import com.symevan.utils.DeviceUtils;

/**
 * 8000 Hz 左在前、右在后档案；型号含 Y221 的设备使用只有两项的取值表。
 */
public class Rate8kDeviceAwareProfile implements AudioProfile {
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
        // The model is upper-cased before the substring search, so a model such as "abc-y221"
        // still matches and gets the two-row table; any model lacking that text gets six rows.
        if (DeviceUtils.getModel().toUpperCase().indexOf("Y221") >= 0) {
            // Y221 型号只用两组取值
            return new short[][]{
                new short[]{0, Short.MAX_VALUE},
                new short[]{Short.MIN_VALUE, Short.MAX_VALUE}
            };
        } else {
            // 其他型号使用完整的六组取值
            return new short[][]{
                new short[]{Short.MIN_VALUE, Short.MAX_VALUE},
                new short[]{Short.MAX_VALUE, Short.MIN_VALUE},
                new short[]{0, Short.MIN_VALUE},
                new short[]{0, Short.MAX_VALUE},
                new short[]{Short.MIN_VALUE, 0},
                new short[]{Short.MAX_VALUE, 0}
            };
        }
    }
}
