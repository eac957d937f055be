/*
 * Reads bytes from a stream on its own thread and rebuilds frames that start with 0x25. Each byte
 * is stored in data as a two-digit lowercase hex token followed by a space token. Once a frame's
 * length header is decoded and enough bytes have arrived, the tokens are joined, the header text
 * is cut off and the hex payload goes to handler.onParseData. Bytes received before a start byte
 * are dropped. stop closes the stream, which ends a blocked read through IOException; a read
 * failure also clears running and calls handler.close().
 */
package com.symevan.spp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SerialReader implements Runnable {
	private SppHandler handler;

	private List<String> data;
	private StringBuffer tmp;

	private InputStream in;
	private volatile boolean running;

	public SerialReader(SppHandler h, InputStream in) {
		this.running = false;
		this.tmp = new StringBuffer();
		this.data = Collections.synchronizedList(new LinkedList<String>());

		handler = h;
		this.in = in;
	}

	public void start() {
		running = true;
		new Thread(this).start();
	}

	public void stop() {
		running = false;
		try {
			in.close();
		} catch (IOException ignored) {
		}
		in = null;
		data.clear();
		data = null;
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		// stop() may null the fields while this loop runs, so it keeps its own references.
		InputStream in = this.in;
		List<String> data = this.data;
		// At most 8 bytes are taken per read, and each pass ends with a 20 ms sleep.
		byte[] buffer = new byte[8];
		int k = -1;
		int dataLen = -1;
		while (running) {
			try {
				k = in.read(buffer);

				if (k > 0) {
					for (int i = 0; i < k; i++) {
						// a frame starts with 0x25 ('%')
						if ((buffer[i] == 37) && (data.isEmpty())) {
							data.add(Integer.toHexString(buffer[i]));
							data.add(" ");
							continue;
						}
						if (data.isEmpty()) {
							continue;
						}

						// A negative byte is sign-extended, e.g. (byte)0xA5 gives "ffffffa5" and
						// its last two characters "a5" are kept; 0x07 gives "7", which is padded
						// to "07".
						String str = Integer.toHexString(buffer[i]);
						if (str.length() == 1) {
							data.add("0" + str);
						} else if (str.length() == 2) {
							data.add(str);
						} else {
							str = str.substring(str.length() - 2, str.length());
							data.add(str);
						}

						data.add(" ");

						// Six entries means three bytes: '%' at 0, first length byte at 2, second
						// at 4. If the first is 255, the length is 255 plus the second byte. If
						// the first is 0, the continue waits until the entry count reaches 8, and
						// the length is then second*256 + third, e.g. 25 00 01 2C gives 300.
						if ((dataLen <= 0) && (data.size() >= 6)) {
							dataLen = Integer.parseInt(data.get(2), 16);
							if (dataLen == 255) {
								dataLen += Integer.parseInt(data.get(4), 16);
							}

							if (dataLen == 0 && data.size() < 7) {
								continue;
							}
							if (dataLen == 0) {
								dataLen += Integer.parseInt(data.get(4), 16) * 256;
								dataLen += Integer.parseInt(data.get(6), 16);
							}
						}

						// Short frames end when the bytes after '%' equal dataLen, e.g. 25 03 AA
						// BB: 8 entries, (8-2)/2 = 3; the trimmed text "25 03 aa bb" minus its
						// first 6 characters leaves "aa bb".
						if ((dataLen > 0) && (dataLen < 255) && (dataLen == (data.size() - 2) / 2)) {
							tmp.setLength(0);
							for (int j = 0; j < data.size(); j++) {
								tmp.append(data.get(j));
							}
							try {
								if (handler.isDebug()) {
									Log.i("SerialReader1", tmp.toString().trim().replaceAll(" ", ""));
								}

								handler.onParseData(tmp.toString().trim().substring(6));
							} catch (Exception e) {
								Log.e("SerialReader", "Frame not handled", e);
							}
							data.clear();
							dataLen = -1;
						} else if ((dataLen >= 255) && (dataLen <= 510) && (dataLen == (data.size() - 4) / 2)) {
							tmp.setLength(0);
							for (int j = 0; j < data.size(); j++) {
								tmp.append(data.get(j));
							}
							try {
								if (handler.isDebug()) {
									Log.i("SerialReader2", tmp.toString().trim().replaceAll(" ", ""));
								}

								handler.onParseData(tmp.toString().trim().substring(9));
							} catch (Exception e) {
								Log.e("SerialReader", "Frame not handled", e);
							}
							data.clear();
							dataLen = -1;
						} else if ((dataLen > 510) && (dataLen == (data.size() - 6) / 2)) {
							tmp.setLength(0);
							for (int j = 0; j < data.size(); j++) {
								tmp.append(data.get(j));
							}
							try {
								if (handler.isDebug()) {
									Log.i("SerialReade3", tmp.toString().trim().replaceAll(" ", ""));
								}

								handler.onParseData(tmp.toString().trim().substring(12));
							} catch (Exception e) {
								Log.e("SerialReader", "Frame not handled", e);
							}
							data.clear();
							dataLen = -1;
						}
					}
				}
			} catch (IOException e) {
				// This is also reached when stop closes the stream under a blocked read.
				System.out.println("Read data fail! " + e.getMessage());
				running = false;
				handler.close();
			}

			try {
				Thread.sleep(20L);
			} catch (Exception ignored) {
			}
		}
	}
}
