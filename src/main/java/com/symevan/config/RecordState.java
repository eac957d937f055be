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
    private int powerChannel;
    private int powerFrequency;
    /**
     * The two command signal levels.
     */
    private short defaultCommandSignal;
    private short otherCommandSignal;
    private int sampleRate;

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
     * 获取电源频率通道。
     *
     * @return 电源频率通道
     */
    public int getPowerChannel() {
        return powerChannel;
    }

    /**
     * 设置电源频率通道。
     *
     * @param powerChannel 电源频率通道
     */
    public void setPowerChannel(int powerChannel) {
        this.powerChannel = powerChannel;
    }

    /**
     * 获取电源频率。
     *
     * @return 电源频率
     */
    public int getPowerFrequency() {
        return powerFrequency;
    }

    /**
     * 设置电源频率。
     *
     * @param powerFrequency 电源频率
     */
    public void setPowerFrequency(int powerFrequency) {
        this.powerFrequency = powerFrequency;
    }

    /**
     * 获取默认指令信号。
     *
     * @return 默认指令信号
     */
    public short getDefaultCommandSignal() {
        return defaultCommandSignal;
    }

    /**
     * 设置默认指令信号。
     *
     * @param defaultCommandSignal 默认指令信号
     */
    public void setDefaultCommandSignal(short defaultCommandSignal) {
        this.defaultCommandSignal = defaultCommandSignal;
    }

    /**
     * 获取其它指令信号。
     *
     * @return 其它指令信号
     */
    public short getOtherCommandSignal() {
        return otherCommandSignal;
    }

    /**
     * 设置其它指令信号。
     *
     * @param otherCommandSignal 其它指令信号
     */
    public void setOtherCommandSignal(short otherCommandSignal) {
        this.otherCommandSignal = otherCommandSignal;
    }

    /**
     * 获取采样率。
     *
     * @return 采样率
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * 设置采样率。
     *
     * @param sampleRate 采样率
     */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }
}
