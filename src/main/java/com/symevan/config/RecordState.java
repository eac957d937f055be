package com.symevan.config;

/**
 * 状态类，保存状态和参数。
 */
public class RecordState {
    /**
     * Until a setter runs, the state is disabled and every number is zero, the Java field
     * defaults.
     */
    private boolean enabled;
    private int gain;
    private int offset;
    /**
     * As shorts, both limits stay within -32768 to 32767.
     */
    private short minValue;
    private short maxValue;
    private int bufferSize;

    /**
     * 获取状态（是否活动）。
     *
     * @return 状态
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 设置状态（是否活动）。
     *
     * @param enabled 状态
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 获取增益。
     *
     * @return 增益
     */
    public int getGain() {
        return gain;
    }

    /**
     * 设置增益。
     *
     * @param gain 增益
     */
    public void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * 获取偏移量。
     *
     * @return 偏移量
     */
    public int getOffset() {
        return offset;
    }

    /**
     * 设置偏移量。
     *
     * @param offset 偏移量
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * 获取最小值。
     *
     * @return 最小值
     */
    public short getMinValue() {
        return minValue;
    }

    /**
     * 设置最小值。
     *
     * @param minValue 最小值
     */
    public void setMinValue(short minValue) {
        // Stored as given; nothing keeps minValue at or below maxValue.
        this.minValue = minValue;
    }

    /**
     * 获取最大值。
     *
     * @return 最大值
     */
    public short getMaxValue() {
        return maxValue;
    }

    /**
     * 设置最大值。
     *
     * @param maxValue 最大值
     */
    public void setMaxValue(short maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * 获取缓冲区大小。
     *
     * @return 缓冲区大小
     */
    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * 设置缓冲区大小。
     *
     * @param bufferSize 缓冲区大小
     */
    public void setBufferSize(int bufferSize) {
        // No range check, so a zero or negative size is kept as given.
        this.bufferSize = bufferSize;
    }
}
