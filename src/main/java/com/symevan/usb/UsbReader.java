/*
 * Runs a background loop that reads 8-byte packets from the IN endpoint, joins each burst into one
 * hex string, and passes accepted frames to UsbHandler.onParseData as spaced hex. start() spawns
 * the thread, and stop() clears the flag the loop checks, so the thread exits after its current
 * pass.
 */
package com.symevan.usb;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.symevan.utils.StringUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class UsbReader implements Runnable {
	private static String TAG = UsbReader.class.getSimpleName();

	private UsbDeviceConnection connection = null;
	private UsbEndpoint epIn = null;
	private boolean running = false;
	private StringBuffer tmp = new StringBuffer();
	/**
	 * Holds the hex of each packet in the current burst. It is cleared after each burst is handled
	 * and by stop().
	 */
	private List<String> data = Collections
			.synchronizedList(new LinkedList<String>());
	private UsbHandler handler = null;

	public UsbReader(UsbHandler handler, UsbEndpoint epIn,
			UsbDeviceConnection connection) {
		this.epIn = epIn;
		this.connection = connection;
		this.handler = handler;
	}

	private boolean checkConnection() {
		if (handler == null || epIn == null || connection == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Accepts a frame that begins with byte 25 unless its third byte is ff or 32 and its fourth is
	 * 3f. Example: "2503FF3F" is rejected, while "2503AABB" is accepted.
	 */
	private boolean checkResult(String data) {
		if (data == null)
			return false;
		if (!data.startsWith("25")) {
			return false;
		}
		String[] dt = data.replaceAll("..", "$0 ").split(" ");
		if (dt[2].equalsIgnoreCase("ff") || dt[2].equalsIgnoreCase("32")) {
			if (dt[3].equalsIgnoreCase("3f")) {
				return false;
			}
		}
		return true;
	}

	public void start() {
		running = true;
		new Thread(this).start();
	}

	public void stop() {
		running = false;
		if (data != null) {
			data.clear();
		}
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		int readCount = 0;
		int bufSize = 8;
		int readTimeout = 30;
		byte[] buffer = new byte[bufSize];
		// The loop runs until stop() is called or the handler, endpoint or connection is null. Any
		// exception also calls stop(), which ends the thread.
		while (running && checkConnection()) {
			try {
				readCount = connection.bulkTransfer(epIn, buffer, bufSize, readTimeout);
				// Reading goes on while packets keep arriving, and a 30 ms read that returns
				// nothing ends the burst.
				while (readCount > 0) {
					data.add(StringUtils.convertBytesToHex(buffer));
					Thread.sleep(5);
					readCount = connection.bulkTransfer(epIn, buffer, bufSize, readTimeout);
				}
				if (data != null && data.size() > 0) {
					tmp.setLength(0);
					for (int i = 0; i < data.size(); i++) {
						tmp.append(data.get(i));
					}
					String str = tmp.toString().trim();
					Log.e(TAG, "str: " + str.length() + " chars"); // only the size: frames carry track data and the PAN
					if (checkResult(str)) {
						// The second byte is the length; the payload ends at char (len + 1) * 2 and is
						// passed on as spaced hex. Example: "2503AABB" has len 3 and yields "AA BB".
						int len = Integer.parseInt(str.substring(2, 4), 16);
						str = str.substring(4, (len + 1) * 2);
						handler.onParseData(str.replaceAll("..", "$0 ").trim());
					} else {
						Log.d(TAG, "reader buffer:" + str);
					}
					data.clear();
				}
			} catch (Exception e) {
				Log.d(TAG, "reader error:" + e.toString());
				this.stop();
			}
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
	}
}
