/*
 * Captures 16-bit mono microphone audio and hands it to one swipe decoder. The constructor picks
 * DataParser3 in MODE_TWO for slow swipes or for rates of 16000 and up, and DataParser otherwise,
 * then sizes and creates the AudioRecord. startRecording launches a RecordLoop thread that reaches
 * the private fields through the static accessors. stopRecording clears the recording flag and
 * spins until that thread sets threadFinished.
 */
package com.symevan.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.symevan.SwipeHandler;

public class AudioRecorder {

	private static final String TAG = "DataAudioRecord";

	/**
	 * These flags are volatile because the RecordLoop thread reads recording and writes
	 * threadFinished while the caller's thread does the opposite.
	 */
	private volatile boolean recording = false;
	private volatile boolean threadFinished = false;
	private boolean hasData = false;

	private int sampleRate = 0;
	private int bufferSize = 0;

	private AudioRecord audioRecord;
	private DataParser dataParser;
	private DataParser3 altParser;

	/**
	 * 
	 * @param handler
	 *            SwipeHandler
	 * @param sampleRate
	 *            sample rate
	 * @param highThreshold
	 *            amplitude threshold for pulse detection
	 * @param checkDigit
	 *            expected reader check byte
	 * @param repeatCheck
	 *            number of repeated reader check bytes required
	 * @param isSlowSwipe
	 *            true to parse with DataParser3 at every sample rate
	 */
	public AudioRecorder(SwipeHandler handler, int sampleRate, short highThreshold, String checkDigit,
			int repeatCheck, boolean isSlowSwipe) {

		this.sampleRate = sampleRate;
		if (isSlowSwipe) {
			altParser = new DataParser3(handler, DataParser3.MODE_TWO, this.sampleRate,
					highThreshold, checkDigit);
		} else {
			if (sampleRate >= 16000) {
				altParser = new DataParser3(handler, DataParser3.MODE_TWO, this.sampleRate,
						highThreshold, checkDigit);
			} else {
				dataParser = new DataParser(handler, this.sampleRate,
						highThreshold, checkDigit, repeatCheck);
			}
		}
		if (isSlowSwipe) {
			bufferSize = 4096;
		} else {
			bufferSize = 2048;
		}

		try {
			int minBufferSize = AudioRecord.getMinBufferSize(this.sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// A non-positive result leaves audioRecord null, and RecordLoop then skips reading
			// entirely.
			if (minBufferSize <= 0)
				return;

			// The preferred size is kept only if it exceeds the minimum: with 4096 and a minimum
			// of 6000 the buffer becomes 6000, a minimum of exactly 4096 doubles it to 8192, and a
			// minimum of 1024 leaves 4096.
			if (bufferSize < minBufferSize)
				bufferSize = minBufferSize;
			else if (bufferSize == minBufferSize)
				bufferSize *= 2;

			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					this.sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			Log.i(TAG,
					"Created AudioRecord: Sample Rate=" + this.sampleRate
							+ " State=" + audioRecord.getState());

			// RecordLoop reads only when the state is STATE_INITIALIZED.
			if (audioRecord.getState() != android.media.AudioRecord.STATE_INITIALIZED)
				audioRecord.release();

		} catch (Exception e) {
			Log.e(TAG, "Error on creating AudioRecord.", e);
		}
	}

	/**
	 * These static accessors let RecordLoop read and replace the private fields, and each setter
	 * returns the value it stored.
	 */
	public static int getBufferSize(AudioRecorder r) {
		return r.bufferSize;
	}

	public static AudioRecord getAudioRecord(AudioRecorder r) {
		return r.audioRecord;
	}

	public static DataParser3 getAltParser(AudioRecorder r) {
		return r.altParser;
	}

	public static DataParser getDataParser(AudioRecorder r) {
		return r.dataParser;
	}

	public static boolean isRecording(AudioRecorder r) {
		return r.recording;
	}

	public static DataParser setDataParser(AudioRecorder r, DataParser parser) {
		r.dataParser = parser;
		return parser;
	}

	public static DataParser3 setAltParser(AudioRecorder r, DataParser3 parser) {
		r.altParser = parser;
		return parser;
	}

	public static boolean setHasData(AudioRecorder r, boolean value) {
		r.hasData = value;
		return value;
	}

	public static boolean setThreadFinished(AudioRecorder r, boolean value) {
		r.threadFinished = value;
		return value;
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isDataRead() {
		return hasData;
	}

	public void startRecording() {
		if (recording)
			return;

		recording = true;
		// Clearing threadFinished before the thread starts makes a stopRecording right after this
		// call wait for the new loop.
		threadFinished = false;
		hasData = false;
		new Thread(new RecordLoop(this)).start();
	}

	public void stopRecording() {
		if (!recording)
			return;

		recording = false;
		// Busy-waits with yield, blocking the caller until RecordLoop finishes its cleanup and
		// sets threadFinished.
		while (!threadFinished) {
			Thread.yield();
		}
	}

	public void releaseResources() {
		// Stopping first ends the loop before the fields it reads are nulled, and each release has
		// its own try so one failure does not skip the rest.
		stopRecording();

		try {
			if (audioRecord != null)
				audioRecord.release();
		} catch (Exception e) {
		}
		audioRecord = null;

		try {
			if (dataParser != null)
				dataParser.close();
		} catch (Exception e) {
		}
		dataParser = null;

		try {
			if (altParser != null)
				altParser.release();
		} catch (Exception e) {
		}
		altParser = null;
	}
}
