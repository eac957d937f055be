package com.symevan.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Audio-jack helpers: stream volume (the power tone needs it at maximum), the power tone's wave and its channel.
 */
public class AudioUtils {
	public static final int CHANNEL_LEFT = 1;
	public static final int CHANNEL_RIGHT = 2;

	private static AudioManager audioManager;
	/** Volume the stream had before prepareStream, -1 when not saved. */
	private static int savedVolume = -1;

	public static void init(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/** Saves the stream's volume once and turns it to the maximum. */
	public static void prepareStream(Context context, int stream) {
		AudioManager am = manager(context);
		if (savedVolume < 0) {
			savedVolume = am.getStreamVolume(stream);
		}
		am.setStreamVolume(stream, am.getStreamMaxVolume(stream), 0);
	}

	/** Puts the saved volume back. */
	public static void restoreStream(Context context, int stream) {
		if (savedVolume >= 0) {
			manager(context).setStreamVolume(stream, savedVolume, 0);
			savedVolume = -1;
		}
	}

	/** One step below the maximum, for phones whose jack output is too strong at full volume. */
	public static void adjustStream(Context context, int stream) {
		AudioManager am = manager(context);
		am.setStreamVolume(stream, Math.max(am.getStreamMaxVolume(stream) - 1, 0), 0);
	}

	public static void release(Context context) {
		restoreStream(context, AudioManager.STREAM_MUSIC);
		audioManager = null;
	}

	/**
	 * A full-scale 16-bit sine of sampleRate / 50 frames (whole periods for frequencies in steps of 100 Hz, also in
	 * the first quarter of the samples that LoopPlayer loops), interleaved L = R when stereo.
	 */
	public static short[] generateWave(int freq, int sampleRate, boolean stereo) {
		int frames = sampleRate / 50;
		int channels = stereo ? 2 : 1;
		short[] wave = new short[frames * channels];
		for (int i = 0; i < frames; i++) {
			short v = (short) Math.round(Math.sin(2 * Math.PI * freq * i / sampleRate) * Short.MAX_VALUE);
			for (int c = 0; c < channels; c++) {
				wave[i * channels + c] = v;
			}
		}
		return wave;
	}

	/** Full volume on the given channel, silence on the other. */
	public static void setVolume(AudioTrack track, int channel) {
		float max = AudioTrack.getMaxVolume();
		if (channel == CHANNEL_LEFT) {
			track.setStereoVolume(max, 0f);
		} else {
			track.setStereoVolume(0f, max);
		}
	}

	private static AudioManager manager(Context context) {
		if (audioManager == null) {
			init(context);
		}
		return audioManager;
	}
}
