/*
 * Turns hex text into bytes and writes them to the stream, in 128-byte chunks with a 10 ms pause
 * after each full chunk when the data is longer than one chunk. start and stop only set the
 * running flag, and send does not check it. Write errors are printed and never thrown to the
 * caller.
 */
package com.symevan.spp;

import android.util.Log;

import com.symevan.utils.StringUtils;

import java.io.IOException;
import java.io.OutputStream;

public class SerialWriter {

	private int chunkSize = 128;

	private OutputStream out;
	private SppHandler handler;
	private boolean running;

	public SerialWriter(SppHandler h, OutputStream out) {

		this.running = false;
		handler = h;
		this.out = out;
	}

	public void start() {
		running = true;
	}

	public void stop() {
		running = false;
		try {
			out.close();
		} catch (IOException ignored) {
		}
		out = null;
	}

	public boolean isRunning() {
		return running;
	}

	public void send(String data) {
		if (handler.isDebug())
			Log.i("SerialWriter", data);
		try {
			byte[] dst = StringUtils.convertHexToBytes(data);

			int total = dst.length;

			if (total <= chunkSize) {
				out.write(dst);
			} else {
				byte[] temp = new byte[chunkSize];
				// Example: 300 bytes give 2 full chunks (bytes 0-127 and 128-255), and the check
				// below writes the last 44 bytes without a pause.
				int count = total / chunkSize;
				for (int i = 0; i < count; i++) {
					System.arraycopy(dst, i * chunkSize, temp, 0, chunkSize);
					out.write(temp);
					Thread.sleep(10L);
				}

				if (total % chunkSize != 0) {
					temp = new byte[total % chunkSize];
					System.arraycopy(dst, count * chunkSize, temp, 0, total % chunkSize);
					out.write(temp);
				}

			}

		} catch (IOException e) {
			// A broken link: closed as SerialReader closes it on a failed read, so callers see it.
			System.out.println("Write data fail! " + e.getMessage());
			handler.close();
		} catch (InterruptedException e) {
			System.out.println("Write data fail! " + e.getMessage());
			// Puts the interrupt flag back so the calling thread can still see that it was
			// interrupted.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			System.out.println("Write data fail! " + e.getMessage());
		}
	}
}
