/*
 * Fixed profile for xiaomi devices: power frequency 8000 on either channel and rates 8000, 22050,
 * 16000. Its six command pairs start with zero and full positive, followed by the two
 * opposite-sign pairs.
 */
package com.symevan.config;

import com.symevan.utils.AudioUtils;

public class ProfileVariantD implements AudioProfile {

	@Override
	public int[] getPowerFrequencies() {
		return new int[] { 8000 };
	}

	@Override
	public int[] getPowerChannels() {
		return new int[] { AudioUtils.CHANNEL_LEFT, AudioUtils.CHANNEL_RIGHT };
	}

	@Override
	public int[] getSampleRates() {
		return new int[] { 8000, 22050, 16000 };
	}

	@Override
	public short[][] getCommandSignals() {
		return new short[][] { { 0x0, 0x7FFF }, { -0x8000, 0x7FFF },
				{ 0x7FFF, -0x8000 }, { 0x0, -0x8000 }, { -0x8000, 0x0 },
				{ 0x7FFF, 0x0 } };
	}
}
