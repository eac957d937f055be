package com.symevan;

/**
 * 获取到的手机环境初始化配置需要用到的数据
 * 
 * 
 */

public class Envinitbean {

	// 1. 电源频率
	private int powerFrequency;
	// 2. 电源频率通道
	private int powerChannel;
	// 3. 是否只读
	private boolean readonly;
	// 4. 默认指令信号
	private short defaultCommandSignal;
	// 5. 其它指令信号
	private short otherCommandSignal;
	// 6. 刷卡音频的采样率
	private int sampleRate;

	/**
	 * Unset fields keep the Java defaults: 0 for numbers and false for readonly.
	 */
	public int getPowerFrequency() {
		return powerFrequency;
	}

	public void setPowerFrequency(int powerFrequency) {
		this.powerFrequency = powerFrequency;
	}

	public int getPowerChannel() {
		return powerChannel;
	}

	public void setPowerChannel(int powerChannel) {
		this.powerChannel = powerChannel;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public short getDefaultCommandSignal() {
		return defaultCommandSignal;
	}

	public void setDefaultCommandSignal(short defaultCommandSignal) {
		this.defaultCommandSignal = defaultCommandSignal;
	}

	public short getOtherCommandSignal() {
		return otherCommandSignal;
	}

	public void setOtherCommandSignal(short otherCommandSignal) {
		this.otherCommandSignal = otherCommandSignal;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * The format is name,value pairs joined by ';'. Example with defaults:
	 * "Envinitbean:powerFrequency,0;powerChannel,0;readonly,false;defaultCommandSignal,0;otherCommandSignal,0;sampleRate,0".
	 */
	@Override
	public String toString() {
		return "Envinitbean:powerFrequency," + powerFrequency
				+ ";powerChannel," + powerChannel + ";readonly," + readonly
				+ ";defaultCommandSignal," + defaultCommandSignal
				+ ";otherCommandSignal," + otherCommandSignal + ";sampleRate,"
				+ sampleRate;
	}

}
