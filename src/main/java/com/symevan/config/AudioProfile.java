/*
 * Per-device candidate power frequencies, channels, sample rates and command signal pairs.
 */
package com.symevan.config;

public interface AudioProfile {
	
	int[] getPowerFrequencies();
	int[] getPowerChannels();
	int[] getSampleRates();
	short[][] getCommandSignals();	
}
