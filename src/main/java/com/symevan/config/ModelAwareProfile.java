/*
 * Samsung profile whose sample rates and command pairs depend on the model string, which is
 * re-read from DeviceUtils on every call. The power frequency is fixed at 10000 on either channel.
 */
package com.symevan.config;

import com.symevan.utils.AudioUtils;
import com.symevan.utils.DeviceUtils;

public class ModelAwareProfile implements AudioProfile {

	@Override
	public int[] getPowerFrequencies() {
		return new int[] { 10000 };
	}

	@Override
	public int[] getPowerChannels() {
		return new int[] { AudioUtils.CHANNEL_LEFT, AudioUtils.CHANNEL_RIGHT };
	}

	@Override
	public int[] getSampleRates() {
		// The first match wins, so a model containing N9005 takes the four-rate list even if it
		// also contains another code. Unlisted models get five rates, including 44100.
		if (DeviceUtils.getModel().toUpperCase().indexOf("N9005") >= 0) {
			return new int[] { 8000, 22050, 16000, 11025 };
		} else if (DeviceUtils.getModel().toUpperCase().indexOf("GT-I9505") >= 0) {
			return new int[] { 8000, 16000, 22050 };
		} else if (DeviceUtils.getModel().toUpperCase().indexOf("SM-G360H") >= 0) {
			return new int[] { 8000, 22050, 16000 };
		} else if(DeviceUtils.getModel().toUpperCase().indexOf("SM-G530H") >= 0) {
			return new int[] { 8000, 22050, 16000 };
		} else {
			return new int[] { 8000, 22050, 44100, 16000, 11025 };
		}
	}

	@Override
	public short[][] getCommandSignals() {
		if (DeviceUtils.getModel().toUpperCase().indexOf("GT-I9505") >= 0) {
			return new short[][] { { -0x8000, 0x0 }, { -0x8000, 0x7FFF },
					{ 0x0, 0x7FFF } };
		} else if (DeviceUtils.getModel().toUpperCase().indexOf("G530H") >= 0
				|| DeviceUtils.getModel().toUpperCase().indexOf("G360H") >= 0
				|| DeviceUtils.getModel().toUpperCase().indexOf("G316HU") >= 0) {
			// These substring tests lack the SM- prefix used for the sample rates, so a model
			// "G360H" gets these three pairs but the five default rates.
			return new short[][] { { 0x0, -0x8000 }, { 0x7FFF, -0x8000 },
					{ 0x7FFF, 0x0 } };
		} else {
			return new short[][] { { 0x0, 0x7FFF }, { 0x0, -0x8000 },
					{ 0x7FFF, 0x0 }, { -0x8000, 0x0 } , { -0x8000, 0x7FFF },
					{ 0x7FFF, -0x8000 }
			};
		}
	}
}
