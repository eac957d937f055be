/*
 * Reads microphone samples at urgent audio priority and feeds them to whichever parsers the
 * AudioRecorder holds. It starts the parsers and the AudioRecord, then loops while the recording
 * flag is set, copying each read into its own array and queuing it. On exit it stops the recorder
 * and the parsers, and in every case it sets threadFinished, which ends the wait in stopRecording.
 */
package com.symevan.audio;

import android.os.Process;

/**
 * The record thread to read the data from MIC.
 */
class RecordLoop implements Runnable {

	public final AudioRecorder recorder;

	public RecordLoop(AudioRecorder recorder) {
		this.recorder = recorder;
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		short[] audioBuffer = new short[AudioRecorder.getBufferSize(recorder)];
		int numShorts = 0;
		if (AudioRecorder.getAudioRecord(recorder) != null
				&& AudioRecorder.getAudioRecord(recorder).getState() == android.media.AudioRecord.STATE_INITIALIZED) {
			if (AudioRecorder.getAltParser(recorder) != null)
				AudioRecorder.getAltParser(recorder).start();
			if (AudioRecorder.getDataParser(recorder) != null)
				AudioRecorder.getDataParser(recorder).start();

			AudioRecorder.getAudioRecord(recorder).startRecording();

			while (AudioRecorder.isRecording(recorder)) {
				try {
					// When both parsers exist, the first to finish a frame wins: a parsed
					// DataParser3 closes the DataParser, a complete DataParser frame releases the
					// DataParser3, and the losing parser's field is set to null.
					if (AudioRecorder.getAltParser(recorder) != null
							&& AudioRecorder.getAltParser(recorder).isParsed()
							&& AudioRecorder.getDataParser(recorder) != null) {
						AudioRecorder.getDataParser(recorder).close();
						AudioRecorder.setDataParser(recorder, null);
					} else if (AudioRecorder.getDataParser(recorder) != null
							&& AudioRecorder.getDataParser(recorder).isFrameComplete()
							&& AudioRecorder.getAltParser(recorder) != null) {
						AudioRecorder.getAltParser(recorder).release();
						AudioRecorder.setAltParser(recorder, null);
					}

					numShorts = AudioRecorder.getAudioRecord(recorder).read(audioBuffer, 0, audioBuffer.length);
					if (numShorts > 0) {
						// A fresh array sized to the read count is needed because the next read
						// overwrites audioBuffer while the parsers still hold queued chunks.
						short[] data = new short[numShorts];
						System.arraycopy(audioBuffer, 0, data, 0, numShorts);
						if (AudioRecorder.getAltParser(recorder) != null)
							AudioRecorder.getAltParser(recorder).addSamples(data);
						if (AudioRecorder.getDataParser(recorder) != null)
							AudioRecorder.getDataParser(recorder).addSamples(data);
					}
					AudioRecorder.setHasData(recorder, true);
				} catch (Exception e) {
					// Read errors are retried unless the recorder is gone or no longer
					// initialized.
					if (AudioRecorder.getAudioRecord(recorder) == null
							|| AudioRecorder.getAudioRecord(recorder).getState() != android.media.AudioRecord.STATE_INITIALIZED)
						break;
				}
			}
			AudioRecorder.setHasData(recorder, false);
			try {
				if (AudioRecorder.getAudioRecord(recorder) != null)
					AudioRecorder.getAudioRecord(recorder).stop();
			} catch (Exception e) {
			}
			try {
				if (AudioRecorder.getDataParser(recorder) != null)
					AudioRecorder.getDataParser(recorder).stop();
			} catch (Exception e) {
			}
			try {
				if (AudioRecorder.getAltParser(recorder) != null)
					AudioRecorder.getAltParser(recorder).stop();
			} catch (Exception e) {
			}
		}
		AudioRecorder.setThreadFinished(recorder, true);
	}
}
