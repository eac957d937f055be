package com.symevan.config;

public interface AudioProfile {
	
	int[] getSampleRates();
	int[] getChannelMasks();
	int[] getSupportedRates();
	/**
	 * Each row is a two-element pair of 16-bit PCM range values.
	 */
	short[][] getPcmRangeTable();	
}
