package com.symevan.audio;

import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.symevan.SwipeHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Worker that turns queued PCM chunks into pulse widths, pulse widths into bytes, and bytes into
 * frames reported to the handler. pulseWidths, readIndex and sampleCount carry a partial frame
 * across chunks.
 */
public class DataParser implements Runnable {

	private static final String TAG = "DataParser";
	/**
	 * Indexed modulo 8 by byte position. Its entry is added to lrc before each byte is XORed.
	 */
	private static final int[] keyTable = new int[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	private SwipeHandler handler = null;
	private int sampleRate = 0;
	private volatile boolean running = false;
	private volatile boolean threadExited = false;
	private boolean frameComplete = false;
	private String expectedCheck = null;
	private int requiredRepeats = 0;
	private short highThreshold = 600;
	private short lowThreshold = -600;
	private List<short[]> sampleQueue = Collections
			.synchronizedList(new LinkedList<short[]>());

	private boolean inFrame = false;
	private short lastSample = 0;
	private short previousSample = 0;
	private int readIndex = 0;
	private int sampleCount = 0;
	private int matchCount = 0;
	/**
	 * Holds 51200 widths. processSamples stops filling at length - 1, so the tail of an oversized
	 * chunk is dropped.
	 */
	private int[] pulseWidths = new int[50 * 1024];
	private StringBuffer bitBuffer = new StringBuffer();
	private List<String> hexFrame = Collections.synchronizedList(new LinkedList<String>());
	private BufferedWriter logWriter;

	/**
	 * Creates a stateful DataParser.
	 *
	 * @param h
	 *            handler for reporting decoded frames
	 * @param rate
	 *            audio sample rate in Hz
	 * @param threshold
	 *            sample amplitude magnitude used as high/low threshold
	 * @param check
	 *            expected reader check byte
	 * @param repeats
	 *            number of repeated reader check bytes required
	 */
	public DataParser(SwipeHandler h, int rate, short threshold, String check, int repeats) {
		handler = h;
		sampleRate = rate;
		highThreshold = threshold;
		// The low threshold mirrors the high one, e.g. 600 gives -600.
		lowThreshold = (short) -highThreshold;
		expectedCheck = check;
		requiredRepeats = repeats;

		// handler must be non-null, since it is dereferenced here.
		if (handler.isDebug()) {
			createLogWriter(rate);
		}
	}

	/**
	 * Clears the current parser frame and pending decoded bytes.
	 */
	private void resetState() {
		inFrame = false;
		readIndex = 0;
		sampleCount = 0;
		matchCount = 0;
		hexFrame.clear();
	}

	/**
	 * Converts one PCM chunk to pulse widths and schedules byte decoding.
	 *
	 * @param samples
	 *            PCM chunk to analyze
	 */
	private synchronized void processSamples(short[] samples) {
		int idx = 0;
		boolean inLow = false;
		int high = 0;
		int low = 0;

		// Widths from an earlier chunk are still at the front of pulseWidths. The last one may be
		// an open pulse, so it is overwritten and its count continued. A zero sample counts as low
		// after a non-negative sample and as high after a negative one.
		if (sampleCount > 0) {
			// continue the pulse that was still open at the end of the previous chunk
			idx = sampleCount - 1;
			if (lastSample <= 0 && (lastSample != 0 || previousSample >= 0)) {
				inLow = true;
				low = pulseWidths[idx];
			} else {
				inLow = false;
				high = pulseWidths[idx];
			}
		} else {
			resetState();
		}

		// If a frame started in an earlier chunk, threshold detection is skipped and every sample
		// is measured.
		boolean frameStarted = inFrame;
		int thresholdCount = 0;
		previousSample = 0;
		lastSample = 0;
		for (int sampleIndex = 0; sampleIndex < samples.length
				&& idx < pulseWidths.length - 1; sampleIndex++) {
			if (logWriter != null) {
				try {
					logWriter.write(samples[sampleIndex] + " ");
				} catch (IOException ignored) {
				}
			}

			if (!frameStarted && (samples[sampleIndex] >= highThreshold || samples[sampleIndex] <= lowThreshold)) {
				thresholdCount++;
			} else {
				thresholdCount = 0;
			}
			// Four consecutive samples beyond the thresholds start measuring. The index steps back
			// so those four samples count toward the first pulse.
			if (thresholdCount == 4) {
				sampleIndex = sampleIndex - thresholdCount + 1;
				thresholdCount = 0;
				frameStarted = true;
			}

			if (frameStarted) {
				if (samples[sampleIndex] <= 0 && (samples[sampleIndex] != 0 || lastSample >= 0)) {
					if (!inLow && high > 0) {
						pulseWidths[idx++] = high;
						high = 0;
					}
					inLow = true;
					low++;
				} else {
					if (inLow && low > 0) {
						pulseWidths[idx++] = low;
						low = 0;
					}
					inLow = false;
					high++;
				}
			}
			previousSample = lastSample;
			lastSample = samples[sampleIndex];
		}
		// The open pulse is flushed here. The next chunk reopens it through sampleCount.
		if (frameStarted && !inLow && high > 0) {
			pulseWidths[idx++] = high;
		} else if (frameStarted && inLow && low > 0) {
			pulseWidths[idx++] = low;
		}

		if (idx > 0) {
			decodeBits(idx);
		} else {
			resetState();
		}
		if (logWriter != null) {
			try {
				logWriter.flush();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Decodes buffered pulse widths into swipe byte frames.
	 *
	 * @param widthCount
	 *            count of valid pulse widths in the reusable buffer
	 */
	private synchronized void decodeBits(int widthCount) {
		int bitCount = 0;
		// Example widths in samples: at 8000 Hz fullBit 16, halfBit 4, shortBit 2. At 44100 Hz
		// they are 88, 22 and 11.
		int fullBit = sampleRate / 1000 * 2;
		int halfBit = fullBit / 4;
		int shortBit = fullBit / 8;
		int maxErrorWidth = getShortPulse(sampleRate);
		int longWidthTolerance = getLongPulse(sampleRate);

		for (int cursor = readIndex; cursor < widthCount; cursor++) {
			int frameStart;
			// The preamble search runs only when no byte is pending: nothing carried over, or
			// pulses carried but hexFrame empty.
			if (sampleCount == 0 || (sampleCount > 0 && hexFrame.isEmpty())) {
				// four pulses of the preamble width start a frame
				if (!inFrame && pulseWidths[cursor] >= halfBit - maxErrorWidth
						&& pulseWidths[cursor] <= halfBit + maxErrorWidth) {
					bitCount++;
				} else {
					bitCount = 0;
				}
				// The cursor steps back so the four preamble pulses are rescanned as the start of
				// the frame.
				if (bitCount == 4) {
					cursor = cursor - bitCount + 1;
					bitCount = 0;
					inFrame = true;
				} else if (pulseWidths[cursor] < shortBit - maxErrorWidth
						|| pulseWidths[cursor] > halfBit + maxErrorWidth + 1) {
					inFrame = false;
				}

				int minShort = shortBit - maxErrorWidth;
				if (!inFrame || pulseWidths[cursor] < minShort
						|| pulseWidths[cursor] > halfBit + maxErrorWidth + 1) {
					continue;
				}
				int syncEnd = cursor + 8;
				if (syncEnd + 4 >= widthCount) {
					// not enough pulses yet, keep the rest for the next chunk
					int remaining = widthCount - cursor;
					// Unread widths move to index 0 so the next processSamples call appends after
					// them. sampleCount marks where.
					for (int i = 0; i < remaining; i++) {
						pulseWidths[i] = pulseWidths[cursor + i];
					}
					readIndex = 0;
					sampleCount = remaining;
					return;
				}
				int frameBitCount = 0;
				int frameBitSum = 0;
				int scanIndex;
				for (scanIndex = cursor; scanIndex < syncEnd; scanIndex++) {
					if (pulseWidths[scanIndex] < minShort
							|| pulseWidths[scanIndex] > shortBit + maxErrorWidth + 1) {
						frameBitCount = 0;
						frameBitSum = 0;
						break;
					}
					frameBitCount++;
					frameBitSum += pulseWidths[scanIndex];
				}
				int minCell = fullBit - 1;
				int maxCell = fullBit + longWidthTolerance + 1;
				// The sync is eight short pulses whose total is about one bit cell, followed by a
				// pulse no shorter than shortBit plus tolerance.
				if (frameBitCount != 8 || frameBitSum < minCell || frameBitSum > maxCell
						|| pulseWidths[scanIndex] < shortBit + maxErrorWidth) {
					continue;
				}
				// Header bits 0100100 take 36 pulses: five zeros of 4 pulses plus two ones of 8.
				int frameEnd = cursor + 8 + 36;
				if (frameEnd + 4 >= widthCount) {
					int remaining = widthCount - cursor;
					for (int i = 0; i < remaining; i++) {
						pulseWidths[i] = pulseWidths[cursor + i];
					}
					readIndex = 0;
					sampleCount = remaining;
					return;
				}
				// the header byte must decode to 10100100
				boolean broken = false;
				int cellSum = 0;
				int cellCount = 0;
				bitBuffer.setLength(0);
				// The header's leading 1 is preset. A cell of 4 pulses adds a 0, a cell of 8
				// pulses adds a 1, and each cell must total one bit width.
				bitBuffer.append("1");
				for (; syncEnd < frameEnd; syncEnd++) {
					cellSum += pulseWidths[syncEnd];
					if (++cellCount % 4 == 0 && cellSum >= minCell && cellSum <= maxCell) {
						if (cellCount == 4) {
							bitBuffer.append("0");
						} else if (cellCount == 8) {
							bitBuffer.append("1");
						}
						cellSum = 0;
						cellCount = 0;
					}
					// Decoding aborts as soon as the bits stop being a prefix of the header or a
					// cell overruns.
					if (cellSum > maxCell || cellCount > 8 || !"10100100".startsWith(bitBuffer.toString())) {
						broken = true;
						break;
					}
				}
				if (broken || !"10100100".equals(bitBuffer.toString())) {
					continue;
				}
				// The reversed header, 00100101, is what handleBits takes as the start of a frame.
				handleBits(bitBuffer.reverse().toString());
				frameStart = cursor;
				cursor = frameEnd;
			} else {
				// A frame is already open, so reading resumes at the cursor.
				frameStart = cursor;
			}
			// Read bits
			bitBuffer.setLength(0);
			int bitSum = 0;
			int loopCount = 0;
			int bufLen = 0;

			// Data bits use the same cell rule. The first bit received becomes the least
			// significant once the string is reversed.
			while (true) {
				if (cursor < widthCount) {
					bitSum += pulseWidths[cursor++];
					bufLen++;

					int phase = ++loopCount % 4;
					if (phase == 0 && bitSum >= fullBit - 1 - 2 && bitSum <= (fullBit + longWidthTolerance) + 1
							&& cursor < widthCount) {
						if (loopCount != 4) {
							if (loopCount == 8) {
								bitBuffer.append("1");
							}
						} else {
							bitBuffer.append("0");
						}
						bitSum = 0;
						loopCount = 0;
					} else if (phase == 0 && matchCount >= requiredRepeats && bitBuffer.length() == 7
							&& bitSum > (fullBit + longWidthTolerance) + 1
							&& bitSum - pulseWidths[cursor - 2] < fullBit - 1 - 1 && cursor < widthCount) {
						if (loopCount != 4) {
							if (loopCount == 8) {
								bitBuffer.append("1");
							}
						} else {
							bitBuffer.append("0");
						}
						bitSum = 0;
						loopCount = 0;
					}

					if (bitBuffer.length() == 8 && cursor < widthCount) {
						handleBits(bitBuffer.reverse().toString());
						bitBuffer.setLength(0);
						bufLen = 0;
					}
					// Keep reading while the cell is still within width and pulse count.
					if (bitSum <= (fullBit + longWidthTolerance) + 1 && loopCount <= 8 || cursor > widthCount) {
						if (cursor >= widthCount) {
							// wait for more pulses and decode this frame again
							matchCount = 0;
							hexFrame.clear();
							readIndex = frameStart;
							sampleCount = widthCount;
							return;
						}
						continue;
					}
					// An overrun cell ends the frame. If handleBits reports it, hexFrame is
					// cleared and scanning resumes at the overrun cell. Otherwise the frame is
					// dropped and scanning restarts after frameStart.
					if (!hexFrame.isEmpty()) {
						handleBits(null);
					}
					if (hexFrame.isEmpty()) {
						cursor -= bufLen;
						resetState();
						break;
					}
					matchCount = 0;
					hexFrame.clear();
					cursor = frameStart;
					break;
				}
				cursor = frameStart;
				break;
			}
		}
		// All widths were consumed with no frame pending. sampleCount 0 makes the next chunk start
		// fresh.
		resetState();
	}

	/**
	 * Handles a decoded byte string, updates reader state, and reports parsed
	 * frames.
	 *
	 * @param bits
	 *            decoded byte as an 8-bit string, or null at end of frame
	 */
	private void handleBits(String bits) {
		StringBuffer finalBuf;
		int size;
		long lrc;

		// Only 00100101 opens a frame. Other bytes are ignored until one does.
		if ("00100101".equals(bits) && hexFrame.isEmpty()) {
			matchCount = 0;
			hexFrame.add(bits);
			handler.onReadData(bits);
		} else if (!hexFrame.isEmpty()) {

			if (bits != null) {
				hexFrame.add(bits);
				handler.onReadData(bits);
			}

			size = hexFrame.size();
			lrc = 0;
			if (size >= 4) {
				// Bytes 1 and 3 are multiplied modulo 256, e.g. 20 * 30 = 600 gives 88.
				lrc = (Long.parseLong(hexFrame.get(1), 2) * Long.parseLong(hexFrame.get(3), 2)) % 256;

				// Each new byte is XORed with lrc plus the key entry for its position. The result
				// is compared as lowercase hex without a leading zero, so expectedCheck must be in
				// that form. A match counts up and a miss resets the count to 0.
				if (bits != null && matchCount < requiredRepeats) {
					long check = lrc + keyTable[(size - 3) % 8];
					String hex = Long.toHexString(Long.parseLong(hexFrame.get(size - 1), 2) ^ check);

					if (expectedCheck.equals(hex)) {
						matchCount++;
					} else {
						matchCount = 0;
					}
				}
			}

			if (bits == null) {
				finalBuf = new StringBuffer();
				if (size >= 4) {
					// Output starts at byte 2 and skips byte 3. Each byte becomes two-digit
					// lowercase hex followed by a space.
					for (int i = 2; i < size; i++) {
						long check = 0;
						if (i == 2) {
							check = lrc + keyTable[(i - 1) % 8];
						} else if (i == 3) {
							continue;
						} else {
							check = lrc + keyTable[(i - 2) % 8];
						}
						String hex = Long.toHexString(Long.parseLong(hexFrame.get(i), 2) ^ check);
						if (hex.length() == 1)
							finalBuf.append("0");
						finalBuf.append(hex);
						finalBuf.append(" ");
					}
				}

				// With too few matches the frame is only logged. decodeBits clears hexFrame
				// afterwards.
				if (bits == null && matchCount < requiredRepeats) {
					if (handler.isDebug()) {
						Log.d(TAG, "Final=>% " + finalBuf.toString().trim() + "(interrupted) lrc=>" + lrc + " "
								+ matchCount);
					}
				} else if (bits == null && matchCount >= requiredRepeats) {
					// frameComplete lets RecordLoop release DataParser3.
					frameComplete = true;
					hexFrame.clear();

					final String frame = finalBuf.toString().trim();
					handler.setReadable(true);
					if (handler.isWritable() && frame.startsWith("32 3f 00 00")) {
						handler.setWritable(false);
					}

					// Length over 47 means at least 17 bytes, since n bytes take 3n - 1
					// characters. Length 50 or less therefore means exactly 17 bytes.
					if (!handler.isWritable() && (!frame.toLowerCase().startsWith("ff 00"))
							&& (!frame.toLowerCase().startsWith("32 3f 00"))
							&& (!frame.toLowerCase().startsWith("33 3f 00"))
							&& (!frame.toLowerCase().startsWith("ff 3f 00"))
							&& (frame.length() > 47)) {

						if (frame.startsWith("69 4d 61 67 50 61 79 20 76")
								|| frame.startsWith("69 4d 69 78 50 61 79 20 76")) {
							// Each hex byte of this reply is converted to one character of the
							// version string.
							final String[] parts = frame.split(" ");
							StringBuffer version = new StringBuffer();
							for (String part : parts) {
								version.append((char) (Integer.parseInt(part, 16)));
							}
							handler.setReaderVersion(version.toString());
							handler.setWritable(true);
						} else if (frame.length() <= 50) {
							handler.setWritable(true);
						}
					}

					// A separate thread runs the handler outside this parser's lock.
					new Thread(new ParsedFrameTask(this, frame)).start();
				}
			}
		}
	}

	/**
	 * Returns the pulse-width tolerance used for short edges at this sample
	 * rate.
	 *
	 * @param rate
	 *            audio sample rate
	 * @return tolerance in samples
	 */
	private int getShortPulse(int rate) {
		if (rate == 8000) {
			return 1;
		}
		if (rate == 11025) {
			return 2;
		}
		if (rate == 16000) {
			return 2;
		}
		if (rate == 22050) {
			return 3;
		}
		// Rates not listed, e.g. 44100, get the widest tolerance.
		return 5; 
	}

	/**
	 * Returns the tolerance added to the full bit width at this sample rate.
	 *
	 * @param rate
	 *            audio sample rate
	 * @return tolerance in samples
	 */
	private int getLongPulse(int rate) {
		if (rate == 8000) {
			return 2;
		}
		if (rate == 11025) {
			return 4;
		}
		if (rate == 16000) {
			return 4;
		}
		if (rate == 22050) {
			return 5;
		}
		return 7; 
	}

	/**
	 * Creates a per-rate log file on external storage while debugging.
	 *
	 * @param rate
	 *            audio sample rate used in the log filename
	 */
	private void createLogWriter(int rate) {
		String stageString = Environment.getExternalStorageState();

		if (!stageString.equals(Environment.MEDIA_MOUNTED)) {
			Log.d(TAG, "SD card is not avaiable/writeable right now.");
			return;
		}
		try {
			String subStr = Environment.getExternalStorageDirectory() + "/symeVan";
			String fileNameBase = "/symeVan-1-";
			String fileNameEnd = ".log";

			File sFile = new File(subStr);
			if (!sFile.exists()) {
				Log.d(TAG, "Create the path:" + subStr);
				sFile.mkdir();
			}

			sFile = new File(subStr + fileNameBase + rate + fileNameEnd);
			if (!sFile.exists()) {
				Log.d(TAG, "Create the file:" + fileNameBase + rate + fileNameEnd);
				sFile.createNewFile();
			}
			// FileWriter truncates, so each parser starts a fresh log for its rate.
			logWriter = new BufferedWriter(new FileWriter(sFile));
		} catch (Exception e) {
			Log.e(TAG, "Error on createWriter.");
		}
	}

	/**
	 * Returns the handler used by the background task.
	 *
	 * @param p
	 *            parser owning the task
	 * @return bound swipe handler
	 */
	public static SwipeHandler getHandler(DataParser p) {
		return p.handler;
	}

	/**
	 * Queues a PCM chunk while the parser is active.
	 *
	 * @param samples
	 *            PCM chunk to add
	 */
	public void addSamples(short[] samples) {
		// Chunks arriving before start() or after stop() are dropped.
		if (!running)
			return;

		synchronized (sampleQueue) {
			sampleQueue.add(samples);
			sampleQueue.notifyAll();
		}
	}

	/**
	 * Starts the DataParser worker thread.
	 */
	public void start() {
		if (running)
			return;

		running = true;
		// Cleared here, not only in run(), so a stop() right after a restart waits for the new worker.
		threadExited = false;
		frameComplete = false;
		// Earlier state is cleared so a restart never resumes a half-read frame.
		resetState();
		sampleQueue.clear();
		new Thread(this).start();
	}

	/**
	 * Stops the worker loop and clears buffered state.
	 */
	public void stop() {
		if (!running)
			return;

		running = false;
		while (!threadExited) {
			Thread.yield();
		}
		resetState();
		sampleQueue.clear();
	}

	/**
	 * Stops the loop thread and releases parser buffers/log resources. Not synchronized: stop() waits for the
	 * worker, which may be waiting for this parser's lock.
	 */
	public void close() {
		stop();

		// After close the buffers are gone, so the parser cannot be started again. run() checks
		// sampleQueue for null.
		sampleQueue = null;
		pulseWidths = null;
		bitBuffer = null;
		hexFrame = null;

		try {
			if (logWriter != null) {
				logWriter.flush();
				logWriter.close();
			}
		} catch (Exception e) {
		}
		logWriter = null;
	}

	/**
	 * Returns whether this parser has decoded a complete swipe frame.
	 *
	 * @return true when the frame was reported
	 */
	public boolean isFrameComplete() {
		return frameComplete;
	}

	/**
	 * Runs the parser queue and forwards each PCM chunk to processSamples().
	 */
	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		threadExited = false;
		while (running) {
			// Take audio samples out of the queue.
			short[] samples = null;
			synchronized (sampleQueue) {
				while (running && sampleQueue != null && sampleQueue.isEmpty()) {
					try {
						// The 10 ms wait makes the loop see a cleared running flag even without a
						// notify.
						sampleQueue.wait(10);
					} catch (InterruptedException e) {
					}
				}
				if (sampleQueue != null && !sampleQueue.isEmpty()) {
					samples = sampleQueue.remove(0);
				}
			}
			if (samples != null) {
				try {
					processSamples(samples);
				} catch (Exception e) {
					// A failing chunk drops the partial frame instead of ending the thread.
					resetState();
				}
			}
		}
		threadExited = true;
	}
}
