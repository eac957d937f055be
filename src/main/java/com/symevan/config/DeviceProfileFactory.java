/*
 * Builds one RecordState for a known manufacturer and model, carrying a power frequency, a
 * channel, a sample rate and a default/other command signal pair. Each brand branch returns as
 * soon as its manufacturer matches. An exact model hit gets an enabled state, and any other model
 * of that brand gets the disabled state created at the start of the call. Samsung is the
 * exception: an unlisted Samsung model falls through the later checks and ends disabled.
 */
package com.symevan.config;

import android.util.Log;

import com.symevan.utils.AudioUtils;

public class DeviceProfileFactory {
	/**
	 * Logs the inputs under the tag Env before matching. Every manufacturer test ignores case.
	 */
	public static RecordState forDevice(String manufacturer, String model) {
		Log.d("Env", manufacturer + "," + model);

		RecordState disabled = new RecordState();

		// Every Samsung branch uses power frequency 10000 on the left channel. The inner tests
		// cover exactly the codes in isListedModel, so every listed model gets its signals and
		// sample rate set.
		if ("samsung".equalsIgnoreCase(manufacturer)) {
			// A model containing a listed code (case-insensitive), e.g. SM-G530H, matches.
			if (isListedModel(model)) {
				RecordState state = new RecordState();
				state.setEnabled(true);
				state.setPowerFrequency(10000);
				state.setPowerChannel(AudioUtils.CHANNEL_LEFT);
				if (model.toUpperCase().indexOf("GT-I9505") >= 0) {
					state.setDefaultCommandSignal((short) -0x8000);
					state.setOtherCommandSignal((short) 0x0);
					state.setSampleRate(16000);
				} else if (model.toUpperCase().indexOf("G530H") >= 0
						|| model.toUpperCase().indexOf("G360H") >= 0
						|| model.toUpperCase().indexOf("G316HU") >= 0) {
					state.setDefaultCommandSignal((short) 0x0);
					// 0x8000 is 32768 as an int, so the cast wraps it to -32768, the same value
					// written as -0x8000 elsewhere.
					state.setOtherCommandSignal((short) 0x8000);
					state.setSampleRate(22050);
				} else if (model.toUpperCase().indexOf("GT-I9508") >= 0
						|| model.toUpperCase().indexOf("GT-I9158") >= 0
						|| model.toUpperCase().indexOf("SM-G7102") >= 0) {
					state.setDefaultCommandSignal((short) 0x0);
					state.setOtherCommandSignal((short) 0x7FFF);
					state.setSampleRate(22050);
				} else if (model.toUpperCase().indexOf("SM-G313H") >= 0) {
					state.setDefaultCommandSignal((short) 0x7FFF);
					state.setOtherCommandSignal((short) 0x8000);
					state.setSampleRate(22050);
				}
				return state;
			}
		}
		if ("nubia".equalsIgnoreCase(manufacturer)) {
			if ("NX503A".equalsIgnoreCase(model)) { 
				RecordState state = new RecordState();
				state.setEnabled(true);
				state.setPowerFrequency(8000);
				state.setPowerChannel(AudioUtils.CHANNEL_LEFT);
				state.setDefaultCommandSignal((short) -32768);
				state.setOtherCommandSignal((short) 32767);
				state.setSampleRate(22050);
				return state;
			} else
				return disabled;
		}
		if ("alps".equalsIgnoreCase(manufacturer)) { // ALPS
			// Unlike the other model tests, this is a case-sensitive prefix check, so "109V82"
			// does not match.
			if (model.startsWith("109v82")) {
				RecordState state = new RecordState();
				state.setEnabled(true);
				state.setPowerFrequency(10000);
				state.setPowerChannel(AudioUtils.CHANNEL_RIGHT);
				state.setDefaultCommandSignal((short) -32768);
				state.setOtherCommandSignal((short) 32767);
				state.setSampleRate(22050);
				return state;
			} else
				return disabled;
		}
		if ("BBK".equalsIgnoreCase(manufacturer)) { // BBK
			if ("vivo Y11".equalsIgnoreCase(model)) {
				RecordState state = new RecordState();
				state.setEnabled(true);
				state.setPowerFrequency(8000);
				state.setPowerChannel(AudioUtils.CHANNEL_LEFT);
				state.setDefaultCommandSignal((short) -32768);
				state.setOtherCommandSignal((short) 32767);
				state.setSampleRate(22050);
				return state;
			} else
				return disabled;
		}

		if ("Xiaomi".equalsIgnoreCase(manufacturer)) {
			if ("MI 4W".equalsIgnoreCase(model)) { // MI 4W model
				RecordState state = new RecordState();
				state.setEnabled(true);
				state.setPowerFrequency(8000);
				state.setPowerChannel(AudioUtils.CHANNEL_LEFT);
				state.setDefaultCommandSignal((short) 32767);
				state.setOtherCommandSignal((short) -32768);
				state.setSampleRate(22050);
				return state;
			} else
				return disabled;
		}

		if ("OPPO".equalsIgnoreCase(manufacturer)) {
			if ("R829T".equalsIgnoreCase(model)) {
				RecordState state = new RecordState();
				state.setEnabled(true);
				state.setPowerFrequency(8000);
				state.setPowerChannel(AudioUtils.CHANNEL_LEFT);
				state.setDefaultCommandSignal((short) 0);
				state.setOtherCommandSignal((short) -32768);
				state.setSampleRate(22050);
				return state;
			} else
				return disabled;
		}
		// Reached for unlisted manufacturers and for Samsung models outside the list.
		disabled.setEnabled(false);
		return disabled;
	}

	/**
	 * Uppercases the model and looks for any listed code as a substring. A null model returns
	 * false instead of throwing.
	 */
	private static boolean isListedModel(String model) {
		String[] modelList = new String[] { "GT-I9505", "G530H", "G360H", "G316HU", "GT-I9508", "GT-I9158",
				"SM-G7102", "SM-G313H" };
		for (int i = 0; i < modelList.length; i++) {
			if (model != null && model.toUpperCase().contains(modelList[i])) {
				return true;
			}
		}
		return false;
	}
}
