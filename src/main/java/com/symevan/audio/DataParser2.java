/*
 * Decodes 16-bit audio sample buffers into data frames on a background thread. Callers start() the
 * parser and feed arrays through put(); run() takes them in order and hands each to parse(), which
 * turns samples into pulse widths in wavs. decode2 or decode3, chosen by mode, find a lead-in and
 * a start marker and read bits and bytes from those widths. processData builds a frame from the
 * bytes, checks its length and last byte, and passes the result to the SwipeHandler. Widths, the
 * resume index and the open frame persist across calls, so one frame can span several buffers.
 */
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

public class DataParser2 implements Runnable {
	private static final String TAG = "DataParser";

	// XOR mask values used to unscramble the payload bytes
	private static final int masks[] = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
	public static final int READ_MODE_ONE = 1;
	public static final int READ_MODE_TWO = 2;
	private SwipeHandler handler = null;
	private int sampleRate = 0;
	private volatile boolean isRunning = false;
	private volatile boolean threadExited = false;
	private boolean success = false;
	private String check = null;
	private short highThreshold = 600;
	private short lowThreshold = -600;
	/**
	 * Queue of sample arrays from put() to the parsing thread; it is also the monitor that put()
	 * notifies and run() waits on.
	 */
	private List<short []> list=Collections.synchronizedList(new LinkedList<short []>());

	/**
	 * Set by the decoders once a lead-in is found; parse() copies it into flag, so the threshold
	 * gate is skipped while a frame is being read.
	 */
	private boolean wavData = false;
	private short lowData = 0;
	private short lastLowData = 0;
	/**
	 * Index in wavs where the next decode pass resumes; decode2 and decode3 set it to the lead-in
	 * position when a frame runs past the buffer end.
	 */
	private int wavIndex = 0;
	private int wavLength = 0;
	/**
	 * Payload length taken from the byte after the marker; zero means it has not been read yet.
	 */
	private int expectedLength = 0;
	/**
	 * Run lengths of alternating positive and non-positive samples; the first wavLength entries
	 * may be a tail carried from earlier buffers.
	 */
	private int[] wavs = new int[1024 * 50];
	private StringBuffer bitBuffer = new StringBuffer();
	/**
	 * Binary strings of the open frame, marker first; empty means no frame is open, which decides
	 * whether a decoder searches for a lead-in or continues reading bytes.
	 */
	private List<String> frameBytes=Collections.synchronizedList(new LinkedList<String>());
	private int mode;
	private BufferedWriter writer;

	public DataParser2(SwipeHandler handler,int mode,int sampleRate,short highThreshold,String check) {
		this.handler = handler;
		this.mode = mode;
		this.sampleRate = sampleRate;
		this.highThreshold = highThreshold;
		// The low threshold mirrors the high one, so 600 gives -600.
		this.lowThreshold = (short)(0-highThreshold);
		this.check=check;
		if (handler.isDebug()) {
			this.openWriter();
		}
	}

	private void clear() {
		this.wavData = false;
		this.wavIndex = 0;
		this.wavLength = 0;
		frameBytes.clear();
	}

	/**
	 * Counts runs of same-sign samples into wavs. Example with no carried tail: samples 700, 800,
	 * 900, 650, -700, -800, 3 trip the gate at the fourth sample, which steps i back to 0, and the
	 * runs give wavs = {4, 2, 1}, size 3.
	 */
	private synchronized void parse(short[] sx) {
		int size = 0;
		int min=0;
		int big=0;
		int zero=0;

		// continue the pulse left unfinished by the previous buffer
		if(wavLength>0){
			// The last stored width is reopened and extended; a negative last sample, or a zero
			// after a non-negative one, means it was a non-positive run.
			size = wavLength - 1;
			if(lowData<0 ||(lowData==0 && lastLowData>=0 ) ){
				min=1;
				zero=wavs[size];
			}else{
				min=0;
				big=wavs[size];
			}
		}else{
			clear();
		}
		boolean flag = wavData;
		int uSTate=0;

		// Reset only after the continuation choice above has read them, so zero handling in this
		// buffer looks only at this buffer's samples.
		lastLowData = 0;
		lowData = 0;

		// Stopping one short of the capacity leaves room for the final run written after the loop.
		for (int i = 0, l = sx.length; i < l && size < wavs.length-1; i++) {
			
			if (writer != null) {
				try {
					writer.write(sx[i] + " ");
				} catch (IOException e) {
				}
			}
			
			if (!flag) {
				// Tracking starts only after four samples in a row reach highThreshold or lowThreshold. The
				// index then steps back to the first of those four so it is counted too.
				if ((sx[i] >= highThreshold) || (sx[i] <= lowThreshold)) {
					uSTate=uSTate+1;
				} else {
					uSTate = 0;
				}
				if (uSTate == 4) {
					flag = true;
					i = i - uSTate + 1;
					uSTate = 0;
				}
			}

			if (flag) {
				
				// A zero right after a negative sample counts as positive; any other zero extends
				// the non-positive run.
				if (sx[i] > 0 || (sx[i]==0 && lowData < 0) ) {
					if(min==1 && zero>0){
						wavs[size++]=zero;
						zero=0;
					}
					min=0;
					big+=1;
				}else {
					if(min==0 && big>0){
						wavs[size++]=big;
						big=0;
					}
					min=1;
					zero+=1;
				}
			}
			lastLowData = lowData;
			lowData = sx[i];
		}
		
		// Flushes the run still open when the buffer ends.
		if(flag && min==0 && big >0){
			wavs[size++]=big;
		}else if(flag && min==1 && zero > 0){
			wavs[size++]=zero;
		}
		
		if (size > 0) {
			switch (mode) {
			case READ_MODE_ONE:
				decode2(size);
				break;
			case READ_MODE_TWO:
				decode3(size);
				break;
			}
		}else{
			clear();
		}
		
		if (writer != null) {
			try {
				writer.flush();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Widths 0 to 4 count as short and 4 to 8 as long. Each bit takes two widths: long then short
	 * is 1, short then short is 0. The lead-in is four short widths, then the marker 10100100. Its
	 * first 1 takes widths i and i+1, and its other seven bits take 14 more, so end is i+16.
	 */
	private synchronized void decode2(int length) {
		int sw=0;
		for (int i = wavIndex; i < length; i++) {
			int start;
			if (wavLength == 0 || (wavLength > 0 && frameBytes.isEmpty())) {
				// lead-in: four short pulses in a row
				if (!wavData && wavs[i] >= 0 && wavs[i] <= 4) {
					sw = sw + 1;
				} else {
					sw = 0;
				}
				if (sw == 4) {
					i = i - sw + 1;
					sw = 0;
					wavData = true;
				} else if (wavs[i] < 0 || wavs[i] > 8) {
					wavData = false;
				}
				if (!wavData || wavs[i] < 0 || wavs[i] > 8) {
					continue;
				}
				int j = i + 2;
				if (j + 4 >= length) {
					// keep the unprocessed tail for the next buffer
					int remain = length - i;
					for (int a = 0; a < remain; a++) {
						wavs[a] = wavs[i + a];
					}
					wavIndex = 0;
					wavLength = remain;
					return;
				}
				int count = 0;
				int k;
				for (k = i; k < j; k++) {
					if ((count == 0 && wavs[k] >= 4 && wavs[k] <= 8) || (count == 1 && wavs[k] >= 0 && wavs[k] <= 4)) {
						count = count + 1;
					} else {
						count = 0;
						break;
					}
				}
				if (count != 2 || wavs[k] < 0 || wavs[k] > 4) {
					continue;
				}
				int end = i + 16;
				if (end + 4 >= length) {
					int remain = length - i;
					for (int a = 0; a < remain; a++) {
						wavs[a] = wavs[i + a];
					}
					wavIndex = 0;
					wavLength = remain;
					return;
				}
				// start marker 10100100
				boolean broken = false;
				count = 0;
				bitBuffer.setLength(0);
				bitBuffer.append("1");
				for (; j < end; j++) {
					count = count + 1;
					if (count == 2 && wavs[j] >= 0 && wavs[j] <= 4 && wavs[j - 1] >= 4 && wavs[j - 1] <= 8) {
						bitBuffer.append("1");
						count = 0;
					} else if (count == 2 && wavs[j] >= 0 && wavs[j] <= 4 && wavs[j - 1] >= 0 && wavs[j - 1] <= 4) {
						bitBuffer.append("0");
						count = 0;
					}
					if (count > 2 || !"10100100".startsWith(bitBuffer.toString())) {
						broken = true;
						break;
					}
				}
				if (broken || !"10100100".equals(bitBuffer.toString())) {
					continue;
				}
				// The marker reversed is the only string processData accepts to open a frame,
				// because bits arrive least significant first.
				processData(bitBuffer.reverse().toString());
				start = i;
				i = end;
			} else {
				start = i;
			}
			bitBuffer.setLength(0);
			int count = 0;
			int ss = 0;
			// Reads one frame byte per eight bits until the frame completes, breaks or reaches the
			// end of the widths.
			while (true) {
				if (i >= length) {
					i = start;
					break;
				}
				i++;
				ss = ss + 1;
				count = count + 1;
				if (count == 2 && wavs[i - 1] >= 0 && wavs[i - 1] <= 4 && wavs[i - 2] >= 4 && wavs[i - 2] <= 8) {
					bitBuffer.append("1");
					count = 0;
				} else if (count == 2 && wavs[i - 1] >= 0 && wavs[i - 1] <= 4 && wavs[i - 2] >= 0 && wavs[i - 2] <= 4) {
					bitBuffer.append("0");
					count = 0;
				}
				if (bitBuffer.length() == 8 && i < length) {
					processData(bitBuffer.reverse().toString());
					bitBuffer.setLength(0);
					ss = 0;
					if (frameBytes.isEmpty()) {
						// The frame was completed or rejected, so the next 16 widths are skipped
						// and the search for a lead-in starts again.
						i = i + 16;
						clear();
						break;
					}
				}
				// A pair matched neither pattern. processData(null) reports the frame as
				// interrupted, and if the frame is still open it is dropped and the search
				// restarts from the lead-in.
				if (count > 2 && i <= length) {
					if (!frameBytes.isEmpty()) {
						processData(null);
					}
					if (frameBytes.isEmpty()) {
						i = i - ss;
						clear();
						break;
					}
					frameBytes.clear();
					i = start;
					break;
				}
				if (i >= length) {
					// All widths are kept and the frame is dropped, so the next pass searches
					// again from the lead-in at start and decodes the whole frame once more with
					// the added widths.
					frameBytes.clear();
					wavIndex = start;
					wavLength = length;
					return;
				}
			}
		}
		this.clear();
	}

	/**
	 * Widths depend on sampleRate: a 0 is two widths near mark, and a 1 is four widths near range.
	 * At 16000 Hz, mark 4 and range 2 with tolerance 1 make a 0 two widths of 3 to 6 and a 1 four
	 * widths of 1 to 3. Other rates give 0 for both.
	 */
	private synchronized void decode3(int length) {
		int mark = getMark(sampleRate);
		int range = getRange(sampleRate);
		int tolerance = 1;
		int sw=0;
		for (int i = wavIndex; i < length; i++) {
			int start;
			if (wavLength == 0 || (wavLength > 0 && frameBytes.isEmpty())) {
				// lead-in: four pulses of mark width in a row
				if (!wavData && wavs[i] >= mark - tolerance && wavs[i] <= mark + tolerance + 1) {
					sw = sw + 1;
				} else {
					sw = 0;
				}
				if (sw == 4) {
					i = i - sw + 1;
					sw = 0;
					wavData = true;
				} else if (wavs[i] < range - tolerance || wavs[i] > mark + tolerance + 1) {
					wavData = false;
				}
				int low = range - tolerance;
				int high = mark + tolerance + 1;
				if (!wavData || wavs[i] < low || wavs[i] > high) {
					continue;
				}
				int j = i + 4;
				if (j + 4 >= length) {
					// keep the unprocessed tail for the next buffer
					int remain = length - i;
					for (int a = 0; a < remain; a++) {
						wavs[a] = wavs[i + a];
					}
					wavIndex = 0;
					wavLength = remain;
					return;
				}
				int count = 0;
				int k;
				for (k = i; k < j; k++) {
					if (wavs[k] < low || wavs[k] > range + tolerance) {
						count = 0;
						break;
					}
					count = count + 1;
				}
				if (count != 4 || wavs[k] < low || wavs[k] > high) {
					continue;
				}
				// The marker's first 1 takes four widths. The remaining 0100100 has five 0s at two
				// widths and two 1s at four, 18 in all, so 4 + 18 = 22.
				int end = i + 22;
				if (end + 4 >= length) {
					int remain = length - i;
					for (int a = 0; a < remain; a++) {
						wavs[a] = wavs[i + a];
					}
					wavIndex = 0;
					wavLength = remain;
					return;
				}
				// start marker 10100100
				boolean broken = false;
				count = 0;
				bitBuffer.setLength(0);
				bitBuffer.append("1");
				while (j < end) {
					// Each width is checked against the marker bit expected next, so any width
					// that fits neither bit breaks the match at once.
					char expected = "10100100".charAt(bitBuffer.length());
					if (expected == '1' && wavs[j] >= low && wavs[j] <= range + tolerance) {
						count = count + 1;
						if (count == 4 && wavs[j - 1] >= low && wavs[j - 1] <= range + tolerance
								&& wavs[j - 2] >= low && wavs[j - 2] <= range + tolerance
								&& wavs[j - 3] >= low && wavs[j - 3] <= range + tolerance) {
							bitBuffer.append("1");
							count = 0;
						}
					} else if (expected == '0' && wavs[j] >= mark - tolerance && wavs[j] <= high) {
						count = count + 1;
						if (count == 2 && wavs[j - 1] >= mark - tolerance && wavs[j - 1] <= high) {
							bitBuffer.append("0");
							count = 0;
						}
					} else {
						broken = true;
						break;
					}
					if (count > 4 || !"10100100".startsWith(bitBuffer.toString())) {
						broken = true;
						break;
					}
					j++;
				}
				if (broken || !"10100100".equals(bitBuffer.toString())) {
					continue;
				}
				processData(bitBuffer.reverse().toString());
				start = i;
				i = end;
			} else {
				start = i;
			}
			bitBuffer.setLength(0);
			int count = 0;
			int ss = 0;
			while (true) {
				if (i >= length) {
					i = start;
					break;
				}
				i++;
				ss = ss + 1;
				count = count + 1;
				if (count == 2 && wavs[i - 1] >= mark - tolerance && wavs[i - 1] <= mark + tolerance + 1
						&& wavs[i - 2] >= mark - tolerance && wavs[i - 2] <= mark + tolerance + 1) {
					bitBuffer.append("0");
					count = 0;
				} else if (count == 4 && wavs[i - 1] >= range - tolerance && wavs[i - 1] <= range + tolerance
						&& wavs[i - 2] >= range - tolerance && wavs[i - 2] <= range + tolerance
						&& wavs[i - 3] >= range - tolerance && wavs[i - 3] <= range + tolerance
						&& wavs[i - 4] >= range - tolerance && wavs[i - 4] <= range + tolerance) {
					bitBuffer.append("1");
					count = 0;
				}
				if (bitBuffer.length() == 8 && i < length) {
					processData(bitBuffer.reverse().toString());
					bitBuffer.setLength(0);
					ss = 0;
					if (frameBytes.isEmpty()) {
						clear();
						break;
					}
				}
				if (count > 4 && i <= length) {
					if (!frameBytes.isEmpty()) {
						processData(null);
					}
					if (frameBytes.isEmpty()) {
						i = i - ss;
						clear();
						break;
					}
					frameBytes.clear();
					i = start;
					break;
				}
				if (i >= length) {
					frameBytes.clear();
					wavIndex = start;
					wavLength = length;
					return;
				}
			}
		}
		this.clear();
	}

	/**
	 * x is an 8-character binary string, or null when the decoder reports an interrupted frame.
	 */
	private void processData(String x) {
		// Only the marker byte can open a frame, and it resets expectedLength. Bytes seen while no frame is
		// open are ignored.
		if (("00100101").equals(x) && frameBytes.isEmpty()) {
			expectedLength = 0;
			frameBytes.add(x);
			handler.onReadData(x);
		} else if (!frameBytes.isEmpty()) {
			if (x != null) {
				frameBytes.add(x);
				handler.onReadData(x);
			}
			if (expectedLength == 0 && frameBytes.size() == 2) {
				// The length byte is parsed and then removed, so the stored indexes afterwards are
				// marker, then data bytes.
				expectedLength = Integer.parseInt(frameBytes.get(1), 2);
				frameBytes.remove(1);
			}
			int sw = frameBytes.size();
			long crc = 0;
			boolean matched = false;
			if (sw >= 4) {
				long a1 = Long.parseLong(frameBytes.get(1), 2);
				long a2 = Long.parseLong(frameBytes.get(3), 2);
				long a4 = a1 * a2;
				// The product of the bytes at indexes 1 and 3, mod 256, is the XOR key; for
				// example 3 and 100 give 300 % 256 = 44.
				crc = a4 % 256;
				long a3 = Long.parseLong(frameBytes.get(sw - 1),2);
				// toHexString drops leading zeros, so a last byte of 00001010 becomes "a", and
				// check must match in that form.
				String check = Long.toHexString(a3);
				if (this.check.equalsIgnoreCase(check)) {
					matched = true;
				} else {
					matched = false;
				}
			}
			
			// A frame completes when expectedLength equals the stored byte count minus three and
			// the last byte matches; for example, expectedLength 5 needs 8 stored bytes.
			if (x == null || (expectedLength > 0 && expectedLength == frameBytes.size() - 3 && matched ) ) {
				StringBuffer sf = new StringBuffer();

				if (sw >= 4) {
					// The output covers indexes 2 to sw-2, skipping index 3 and the last byte,
					// with each byte XORed with the key plus a mask and printed as two hex digits.
					for (int i = 2; i < sw - 1; i++) {
						long a = crc;
						if (i == 2) {
							a += masks[(i - 1) % 8];
						} else if (i == 3) {
							continue;
						} else {
							a += masks[(i - 2) % 8];
						}
						long a2 = Long.parseLong(frameBytes.get(i), 2);
						String s = Long.toHexString(a2 ^ a);
						if (s.length() == 1) {
							sf.append("0");
						}
						sf.append(s);
						sf.append(" ");
					}
				}
				
				if (x != null && expectedLength > 0 && expectedLength == frameBytes.size() - 3) {
					// This is the only branch that clears frameBytes, which tells the decoder that
					// the frame finished.
					this.success = true;
					frameBytes.clear();
					sf.append("00 00 00 00 00 00 00 00");
					handleData(sf.toString().trim());
				} else {
					if (handler.isDebug()) {
						Log.d(TAG, "Final=>% " + sf.toString()
								.trim() + "(interrupted) lrc=>" + crc + " " + expectedLength
								+ " " + (frameBytes.size() - 3));
					}
				}

			}
		}

	}

	private void handleData(String result) {

		updateReaderState(result);

		handler.onParseData(result);
	}

	/**
	 * Every parsed frame marks the reader readable. Each result ends with eight appended zero
	 * bytes and each byte takes three characters, so a result of n bytes is 3n-1 characters long.
	 * A length over 47 and at most 50 therefore means exactly 17 bytes, or nine decoded bytes.
	 */
	private void updateReaderState(String result) {
		handler.setReadable(true);
		if (handler.isWritable()) {
			if (result.startsWith("32 3f 00 00", 0) || result.startsWith("ff 3f 00 00", 0)) {
				handler.setWritable(false);
			}
		}
		if (!handler.isWritable()) {
			if (!(result.toLowerCase().startsWith("ff 00",0)
					|| result.toLowerCase().startsWith("32 3f 00",0)
					|| result.toLowerCase().startsWith("33 3f 00",0)
					|| result.toLowerCase().startsWith("ff 3f 00",0))) {
				if (result.length() > 47) {
					if (result.startsWith("69 4d 61 67 50 61 79 20 76", 0)
							|| result.startsWith("69 4d 69 78 50 61 79 20 76", 0)) {
						String[] array = result.split(" ");
						StringBuffer sf = new StringBuffer();
						for (int i = 0, y = array.length; i < y; i++) {
							// Each hex byte is converted to one character to build the version
							// string.
							sf.append((char)(Integer.parseInt(array[i], 16)));
						}
						handler.setReaderVersion(sf.toString());
						handler.setWritable(true);
					} else {
						if (result.length() <= 50) {
							handler.setWritable(true);
						}
					}

				}
			}

		}
	}

	private int getMark(int sampleRateInHz) {
		int mark;
		switch (sampleRateInHz) {
		case 16000:
			mark = 4;
			break;
		case 22050:
			mark = 5;
			break;
		default:
			mark = 0;
			break;
		}
		return mark;
	}

	private int getRange(int sampleRateInHz) {
		int range;
		switch (sampleRateInHz) {
		case 16000:
			range = 2;
			break;
		case 22050:
			range = 2;
			break;
		default:
			range = 0;
			break;
		}
		return range;
	}

	/**
	 * Runs only in debug mode, from the constructor. On any failure writer stays null and sample
	 * logging is skipped. FileWriter truncates the log each time.
	 */
	private void openWriter() {
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			Log.d(TAG, "SD card is not avaiable/writeable right now.");
			return;
		}
		try {
			String pathName = Environment.getExternalStorageDirectory() + "/symeVan";
			String fileName = "/symeVan-2.log";
			File path = new File(pathName);
			File file = new File(pathName + fileName);
			if (!path.exists()) {
				Log.d(TAG, "Create the path:" + pathName);
				path.mkdir();
			}
			if (!file.exists()) {
				Log.d(TAG, "Create the file:" + fileName);
				file.createNewFile();
			}
			writer = new BufferedWriter(new FileWriter(file));
		} catch (Exception e) {
			Log.e(TAG, "Error on createWriter.");
		}
	}

	public void put(short[] sx){
		// Buffers arriving while stopped are dropped.
		if(!isRunning){
			return;
		}
		synchronized (list) {
			list.add(sx);
			list.notifyAll();
		}
	}

	public void start() {
		if (isRunning) {
			return;
		}
		isRunning = true;
		// Cleared here, not only in run(), so a stop() right after a restart waits for the new thread.
		threadExited = false;
		// success is reset only here and set only when a frame completes.
		this.success = false;
		clear();
		list.clear();
		new Thread(this).start();
	}

	public void stop() {
		if (!isRunning) {
			return;
		}
		isRunning = false;
		// Spins until run() sets threadExited; run() rechecks isRunning at least every 10 ms
		// through wait(10) but only after parse() returns.
		while(!threadExited) {
			Thread.yield();
		}
		clear();
		list.clear();
	}
	
	// Not synchronized: stop() waits for the parsing thread, which may be waiting for this parser's lock.
	public void release() {
		this.stop();
		
		// start() clears list, so the instance can't be started again after this; put() returns
		// early because isRunning is now false.
		list=null;
		wavs=null;
		bitBuffer = null;

		frameBytes = null;
		try{
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		}catch(Exception e){}
		writer = null;
	}

	public boolean isSuccess() {
		return success;
	}


	@Override
	public void run() {
		// Audio-level priority keeps parsing close to the capture rate.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		threadExited = false;
		while (isRunning) {
			short[] sx = null;
			synchronized (list) {
				while(isRunning && list.isEmpty()){
					try {
						list.wait(10);
					} catch (InterruptedException e) {
					}
				}
				if(!list.isEmpty()){
					sx = list.remove(0);
				}
			}
			
			if (sx != null) {
				try{
					parse(sx);
				}catch(Exception e){
					// Any exception drops the current buffer and resets frame state, and the loop
					// goes on with the next buffer.
					this.clear();
				}
			}
		}
		threadExited = true;

	}

}
